// Stand-in of the platform's property interface: the members the project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    /** The caption of the field: the stand-in's types have none, so the field's name. */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
