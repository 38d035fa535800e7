// Part of the host stand-in (no platform counterpart): fills the host from a scenario.
//   "context": {"user": id, "org": id}           the request context
//   "types":   {entity: {field: kind, ...}}      entity types (see Metadata.declare)
//   "records": {entity: [{field: value}, ...]}   stored records; a reference is given by its id
//              (declared field) or as an object with "_entity" and "id"; an entry as an array
//   "sql":     ["insert into ...", ...]          rows of the tables the project's SQL reads
package host;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.login.utils.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Loads a scenario into a fresh host: it clears Store, Metadata and DB, sets the request user and
 * org, and declares the types before any record is built against them. It then saves the records,
 * runs the SQL statements and calls Store.takeChanged. value converts each JSON value by its
 * declared property: an array becomes an entry, an object becomes a nested record, and a bare id
 * of a base-data field becomes a reference that holds only its id.
 */
public final class Scenario {

    private Scenario() {
    }

    public static void load(JSONObject scenario) {
        Store.reset();
        Metadata.reset();
        JSONObject context = scenario.getJSONObject("context");
        if (context != null) {
            RequestContext.get().setCurrUserId(context.getLongValue("user"));
            RequestContext.get().setOrgId(context.getLongValue("org"));
        }
        JSONObject types = scenario.getJSONObject("types");
        if (types != null) {
            types.keySet().forEach(entity -> Metadata.declare(entity, types.getJSONObject(entity)));
        }
        DB.reset();
        JSONObject records = scenario.getJSONObject("records");
        if (records != null) {
            for (String entity : records.keySet()) {
                for (Object record : records.getJSONArray(entity)) {
                    Store.save(record(Metadata.type(entity), (JSONObject) record));
                }
            }
        }
        JSONArray sql = scenario.getJSONArray("sql");
        if (sql != null) {
            sql.forEach(statement -> DB.execute(statement.toString()));
        }
        Store.takeChanged();
    }

    public static DynamicObject record(DynamicObjectType type, JSONObject values) {
        DynamicObject record = new DynamicObject(type);
        for (String name : values.keySet()) {
            if (!"_entity".equals(name)) {
                record.set(name, value(type.getProperties().get(name), name, values.get(name)));
            }
        }
        return record;
    }

    private static Object value(IDataEntityProperty property, String name, Object value) {
        if (value instanceof JSONArray) {
            DynamicObjectType rowType = property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
            DynamicObjectCollection entry = new DynamicObjectCollection(rowType, null);
            for (Object row : (JSONArray) value) {
                entry.add(record(rowType, (JSONObject) row));
            }
            return entry;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String entity = object.getString("_entity") != null ? object.getString("_entity")
                : property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : name;
            return record(Metadata.type(entity), object);
        }
        if (property instanceof BasedataProp && value != null) {
            DynamicObject reference = new DynamicObject(Metadata.type(((BasedataProp) property).getBaseEntityId()));
            reference.set("id", Store.key(value));
            return reference;
        }
        if (property instanceof DynamicProperty && value != null) {
            Class<?> kind = ((DynamicProperty) property).getPropertyType();
            if (kind == Date.class) {
                return DateUtils.parseDate(value);
            }
            return Metadata.cast((DynamicProperty) property, value);
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }
}
