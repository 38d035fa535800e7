// Stand-in of the platform's main entity type (a bill or base data entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The header field of that name; null when the entity has none. */
    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }
}
