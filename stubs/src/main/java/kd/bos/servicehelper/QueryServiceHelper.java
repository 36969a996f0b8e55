// Stand-in of the host platform: read-only queries of the store; each result row holds the
// selected fields as plain values (basedata as pk, multi-language text as text).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType resultType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(resultType);
        List<DynamicObject> rows;
        synchronized (Host.class) {
            rows = new ArrayList<>(Host.rows(entity));
        }
        for (DynamicObject row : rows) {
            if (!QFilter.matchAll(filters, row)) {
                continue;
            }
            DynamicObject item = new DynamicObject(resultType);
            for (String field : selectFields.split(",")) {
                Object value = row.get(field.trim());
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                }
                item.set(field.trim(), value);
            }
            result.add(item);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }
}
