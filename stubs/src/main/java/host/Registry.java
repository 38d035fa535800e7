// Part of the host stand-in (no platform counterpart): the plainest form of the forms' and
// operations' metadata, read from every plugins.properties on the classpath. Keys:
//   <entity>.<operation>.validators, <entity>.<operation>.services  class names, in run order
//   <entity>.<operation>.type       the platform's standard action when the key is not one,
//                                   or push / pushandsave with <entity>.<operation>.target,
//                                   or draw (a form's bill takes source bills) with .source;
//                                   <entity>.change.target: the change bill a change makes
//   <entity>.<operation>.set        the fields the operation's standard action sets, as a JSON
//                                   object: {issettle: true}
//   convert.<source>.<target>       convert plug-ins of a push; .map: target:sourcePath or target:'text',...
//   writeback.<entity>              the pay-bill write-back service of a source entity
//   mq.<region>.<queue>             the consumer of a message queue
//   form.<formId>                   the plug-ins of a form, in event order (host.FormView)
//   list.<formId>                   the plug-ins of a list: formId is the list's own form id
//                                   or, for the platform's generic list forms, the entity listed
//   filter.<entity>                 the common filter columns of its lists (org.name,...); an
//                                   org column defaults to the login org, filtering on its id
//   control.<formId>.<key>          the control class of a form's control that is no field
//                                   (a tree, a search box)
//   entity.<formId>                 the entity whose records a form or list form shows, when
//                                   it is not the entity of the form id
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class Registry {

    private static Properties properties;

    private Registry() {
    }

    public static synchronized String get(String key) {
        if (properties == null) {
            properties = new Properties();
            try {
                Enumeration<URL> files = Registry.class.getClassLoader().getResources("plugins.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        Properties part = new Properties();
                        part.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        for (String name : part.stringPropertyNames()) {
                            String before = properties.getProperty(name);
                            String value = part.getProperty(name).trim();
                            properties.setProperty(name, before == null ? value : before + "," + value);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("plugins.properties not readable", e);
            }
        }
        return properties.getProperty(key);
    }

    /** New instances of the classes listed under the key. */
    public static <T> List<T> create(String key, Class<T> kind) {
        List<T> plugins = new ArrayList<>();
        String names = get(key);
        if (names != null) {
            for (String name : names.split(",")) {
                if (!name.trim().isEmpty()) {
                    plugins.add(kind.cast(newInstance(name.trim())));
                }
            }
        }
        return plugins;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in not loadable: " + className, e);
        }
    }
}
