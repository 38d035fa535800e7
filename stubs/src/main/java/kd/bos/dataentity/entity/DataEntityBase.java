// Stand-in of the platform's data entity base: the members the project calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
