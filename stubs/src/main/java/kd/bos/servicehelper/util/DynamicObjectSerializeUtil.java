// Stand-in of the platform's record serialiser: records as a JSON array of their fields (a
// reference by its pk), read back as records of the given type.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.Json;
import host.Scenario;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        return JSON.toJSONString(Json.of(dataEntities));
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray records = JSON.parseArray(text);
        return records.stream().map(record -> Scenario.record(type, (com.alibaba.fastjson.JSONObject) record))
            .toArray();
    }
}
