// Stand-in of the platform's element of form or entity metadata: a control or a field, with its
// key, its name and whether an extension added it.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {

    private final String key;
    private final LocaleString name;
    private final boolean ext;

    protected AbstractElement(String key, String name, boolean ext) {
        this.key = key;
        this.name = new LocaleString(name == null ? key : name);
        this.ext = ext;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isExt() {
        return ext;
    }
}
