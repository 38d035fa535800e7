// Stand-in of the platform's data record: values by field name, typed getters with the
// platform's defaults (a declared field gives its default, an unset number reads as zero, an
// unset id as 0L until the record is saved).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.login.utils.DateUtils;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** Whether a value was set or loaded under this name (the stand-in's store reads it). */
    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /**
     * An undeclared name here gives null or a field default, and never an error; the platform's
     * DynamicObject throws when asked for a property its entity type does not declare.
     */
    public Object get(String name) {
        if ("id".equals(name) && values.get(name) == null) {
            return 0L;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty property = type.getProperties().get(name);
        Object reference = property == null && name.endsWith("_id") ? get(name.substring(0, name.length() - 3)) : null;
        if (reference instanceof DynamicObject) {
            // The platform's id field of a reference: "currency_id" is the pk of "currency".
            return ((DynamicObject) reference).getPkValue();
        }
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                ((EntryProp) property).getDynamicCollectionItemPropertyType(), this);
            values.put(name, rows);
            return rows;
        }
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
    }

    public void set(String name, Object value) {
        // This stub adds any undeclared name to the record's type on the first set, so a misspelt
        // field is accepted and kept; the platform's DynamicObject takes its fields from the
        // entity metadata and throws when set is given a name the type lacks.
        if (type.getProperties().get(name) == null) {
            type.addProperty(new DynamicProperty(name, value == null ? Object.class : value.getClass()));
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return DateUtils.parseDate(get(name));
    }

    /** A text field in the one language there is. */
    public ILocaleString getLocaleString(String name) {
        String text = getString(name);
        return () -> text;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        EntryProp property = new EntryProp(name, new DynamicObjectType(name));
        type.getProperties().removeIf(p -> p.getName().equals(name));
        type.addProperty(property);
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
