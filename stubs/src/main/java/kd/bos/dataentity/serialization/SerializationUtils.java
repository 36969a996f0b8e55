// Stand-in of the host platform: JSON serialisation, on fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    /** One object referenced twice is written out twice (no "$ref"). */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Null or empty text gives null. */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /** Null or empty text gives null. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return (List<T>) JSON.parseArray(json, clazz);
    }
}
