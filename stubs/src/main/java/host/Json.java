// Part of the host stand-in (no platform counterpart): records as JSON for the runner's output.
// A reference is shown by its pk, an entry as an array of rows, a date as yyyy-MM-dd[ HH:mm:ss].
package host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Json {

    private Json() {
    }

    public static Object of(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(of(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            JSONObject json = new JSONObject(true);
            for (String name : Store.names(record)) {
                Object field = record.get(name);
                json.put(name, field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : of(field));
            }
            return json;
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (value instanceof List) {
            return of(((List<?>) value).toArray());
        }
        if (value instanceof Object[]) {
            JSONArray items = new JSONArray();
            for (Object item : (Object[]) value) {
                items.add(of(item));
            }
            return items;
        }
        return value;
    }
}
