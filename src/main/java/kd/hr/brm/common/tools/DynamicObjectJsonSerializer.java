/*
 * Converts a DynamicObject to JSON by walking its entity type's fields into an ordered map. It
 * rebuilds a DynamicObject from JSON by walking the metadata of a named entity. Writing reduces
 * base data to its primary key, multi-select base data to a list of keys, and entries to nested
 * maps, recursing row by row. Reading recurses only into entries and sets every other field
 * directly from its JSON value.
 */
package kd.hr.brm.common.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * 数据包与JSON互转：按实体的字段逐个写出，基础资料写主键，多选基础资料写主键列表，分录写行列表
 */
public class DynamicObjectJsonSerializer {

    public static String convertDynamicObjectToJson(DynamicObject dataEntity) {
        return SerializationUtils.toJsonString(toMap(dataEntity));
    }

    /**
     * 按实体名（EntityMetadataCache 中的实体类型）还原数据包
     */
    public static DynamicObject parseDynamicObjectJson(String json, String entityName) {
        // The entity type comes from EntityMetadataCache by name, and its fields decide which JSON
        // keys are read.
        return fromMap(EntityMetadataCache.getDataEntityType(entityName), JSONObject.parseObject(json));
    }

    private static Map<String, Object> toMap(DynamicObject dataEntity) {
        Map<String, Object> map = new LinkedHashMap<>();
        // LinkedHashMap keeps the metadata field order in the JSON output.
        for (IDataEntityProperty item : dataEntity.getDataEntityType().getAllFields().values()) {
            DynamicProperty property = (DynamicProperty) item;
            String name = property.getName();
            Object value = dataEntity.get(name);
            switch (property.getType()) {
                case "basedata":
                    // A null reference is written as null; otherwise only its primary key is
                    // written, e.g. a base data field holding a row with id 100 becomes 100.
                    map.put(name, value == null ? null : ((DynamicObject) value).getPkValue());
                    break;
                case "mulbasedata":
                    // Each row's fbasedataid_id is collected, so the JSON holds a plain list of
                    // ids rather than full rows.
                    List<Object> pks = new ArrayList<>();
                    ((DynamicObjectCollection) value).forEach(row -> pks.add(row.get("fbasedataid_id")));
                    map.put(name, pks);
                    break;
                case "entry":
                    // Entry rows go through toMap again, so their own base data and nested entries
                    // are reduced the same way.
                    List<Object> rows = new ArrayList<>();
                    ((DynamicObjectCollection) value).forEach(row -> rows.add(toMap(row)));
                    map.put(name, rows);
                    break;
                default:
                    map.put(name, value);
            }
        }
        return map;
    }

    private static DynamicObject fromMap(DynamicObjectType type, JSONObject json) {
        DynamicObject dataEntity = (DynamicObject) type.createInstance();
        for (IDataEntityProperty item : type.getAllFields().values()) {
            DynamicProperty property = (DynamicProperty) item;
            String name = property.getName();
            // Fields missing from the JSON keep the defaults from createInstance. A key that is
            // present with a null value is still set.
            if (!json.containsKey(name)) {
                continue;
            }
            // Entry rows are rebuilt recursively with the entry's item type and appended to the
            // new object's collection.
            if ("entry".equals(property.getType())) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(name);
                JSONArray array = json.getJSONArray(name);
                for (int i = 0; i < array.size(); i++) {
                    rows.add(fromMap(property.getItemType(), array.getJSONObject(i)));
                }
            } else {
                // Every other field receives the raw JSON value, such as a primary key or a
                // JSONArray of keys as toMap wrote them.
                dataEntity.set(name, json.get(name));
            }
        }
        return dataEntity;
    }
}
