// Stand-in of the platform's main entity type (a bill or base data entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MainOrgProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The header field of that name; null when the entity has none. */
    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }

    /** The name of the main org field, null when the type declares none. */
    public String getMainOrg() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof MainOrgProp) {
                return property.getName();
            }
        }
        return null;
    }

    /** The application an entity belongs to: the prefix of its number (fbd_surety -> fbd). */
    public String getAppId() {
        return getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }
}
