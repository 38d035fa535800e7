// Stand-in of the platform's JSON serialisation, done by fastjson (map keys written as text).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Json;
import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static String toJsonString(Object value) {
        // A record is written as its fields (a reference by its pk).
        return JSON.toJSONString(value instanceof DynamicObject ? Json.of(value) : value,
            SerializerFeature.WriteNonStringKeyAsString);
    }
}
