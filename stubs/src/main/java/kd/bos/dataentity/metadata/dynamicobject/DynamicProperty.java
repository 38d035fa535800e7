// Stand-in of the platform's field of an entity type: a name, a value class and a default.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private final Class<?> propertyType;
    private Object defaultValue;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The value a new record holds before anything is set: the declared one, else by class. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        return propertyType == String.class ? "" : null;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }
}
