// Stand-in of the platform's resource manager: there is one language, so the text given is
// the text shown, filled when arguments are given: {0}-style placeholders by MessageFormat,
// otherwise by String.format.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return description;
        }
        return description.matches("(?s).*\\{\\d+}.*") ? MessageFormat.format(description, args)
            : String.format(description, args);
    }

    public static String loadResFormat(String description, String resourceId, String systemType, Object... args) {
        return loadKDString(description, resourceId, systemType, args);
    }
}
