// Part of the host stand-in (no platform counterpart): the entity types. A type declared in the
// scenario has typed fields with their defaults; any other entity gets an open type.
package host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    public static boolean isDeclared(String entity) {
        return TYPES.containsKey(entity) && !TYPES.get(entity).getProperties().isEmpty();
    }

    /**
     * Declares an entity from its fields: each is a kind ("text", "combo", "long", "integer", "date",
     * "boolean", "decimal", "amount", "itemclasstype") or an object with "kind" and, for
     * "basedata" and "mainorg", the "entity" it refers to, for "decimal" and "amount" a "scale"
     * and the "currency" field it is kept in, for "entry" its row "fields" and the "rows" a new
     * record starts with; "mulbasedata" refers to several records of its "entity". Any field may
     * give the "default" of a new record and its "caption".
     */
    public static void declare(String entity, JSONObject fields) {
        MainEntityType type = new BillEntityType(entity);
        fill(type, fields);
        TYPES.put(entity, type);
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", Long.class));
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            JSONObject detail = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = spec instanceof JSONObject ? detail.getString("kind") : String.valueOf(spec);
            DynamicProperty field = field(name, kind, detail);
            field.setDefaultValue(cast(field, detail.get("default")));
            if (detail.containsKey("caption")) {
                field.setDisplayName(new LocaleString(detail.getString("caption")));
            }
            type.addProperty(field);
        }
    }

    private static DynamicProperty field(String name, String kind, JSONObject detail) {
        int scale = detail.getIntValue("scale") > 0 ? detail.getIntValue("scale") : 2;
        switch (kind) {
            case "decimal":
            case "amount":
                DecimalProp decimal = "amount".equals(kind) ? new AmountProp(name, scale)
                    : new DecimalProp(name, detail.containsKey("scale") ? scale : 10);
                decimal.setControlPropName(detail.getString("currency"));
                return decimal;
            case "mulbasedata":
                return new MulBasedataProp(name, detail.getString("entity"));
            case "basedata":
                return new BasedataProp(name, detail.getString("entity"));
            case "mainorg":
                return new MainOrgProp(name);
            case "itemclasstype":
                return new ItemClassTypeProp(name);
            case "entry":
                DynamicObjectType rowType = new DynamicObjectType(name);
                fill(rowType, detail.getJSONObject("fields"));
                EntryProp entry = new EntryProp(name, rowType);
                entry.setDefaultRows(detail.getIntValue("rows"));
                return entry;
            case "date":
                return new DynamicProperty(name, Date.class);
            case "boolean":
                return new DynamicProperty(name, Boolean.class);
            case "long":
                return new DynamicProperty(name, Long.class);
            case "integer":
                return new DynamicProperty(name, Integer.class);
            case "combo":
                return new ComboProp(name);
            case "text":
                return new DynamicProperty(name, String.class);
            default:
                throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
    }

    /** Casts a value read from a scenario to the field's own class. */
    static Object cast(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        Class<?> target = property.getPropertyType();
        if (target == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (target == Long.class && value instanceof Number && !(value instanceof BigDecimal)) {
            return ((Number) value).longValue();
        }
        if (target == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value;
    }

    public static void reset() {
        TYPES.clear();
    }
}
