// Stand-in of the host platform: the HR data service of one entity over the store: queries, loads
// of whole rows (copies) and saves.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Host.type(entityName));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows()) {
            if (QFilter.matchAll(filters, row)) {
                result.add(Host.fromMap(row.getDynamicObjectType(), Host.toMap(row)));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] rows = loadDynamicObjectArray(new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }

    public Object saveOne(DynamicObject dataEntity) {
        return Host.save(dataEntity).getPkValue();
    }

    public int deleteByFilter(QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : rows()) {
            if (QFilter.matchAll(filters, row)) {
                Host.delete(entityName, row.getPkValue());
                count++;
            }
        }
        return count;
    }

    private List<DynamicObject> rows() {
        synchronized (Host.class) {
            return new ArrayList<>(Host.rows(entityName));
        }
    }
}
