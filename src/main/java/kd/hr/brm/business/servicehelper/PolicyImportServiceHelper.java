/*
 * Names the two staging entities and the fields copied unchanged from them into policies and
 * rules. It also deletes a log's staged rows and looks up base data by code. TempToFormalService
 * uses all of these when it converts an import.
 */
package kd.hr.brm.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略导入服务
 */
public class PolicyImportServiceHelper {

    /** 策略导入临时数据 */
    public static final String POLICY_TMP = "brm_policyimptmp";
    /** 规则导入临时数据 */
    public static final String RULE_TMP = "brm_ruleimptmp";
    /** 策略按原值导入的字段 */
    public static final String[] POLICY_FIELDS = {"number", "name", "policytype", "policymode", "enableminfirst", "orgparam"};
    /** 规则按原值导入的字段 */
    public static final String[] RULE_FIELDS = {"rulenumber", "rulename", "ruledescription", "ruleenable",
        "filtercondition", "filterresult", "ruleorder"};

    /**
     * 删除本次导入的全部临时数据
     */
    public void clearAllTmpData(Long logId) {
        // Both staging entities are filtered on the same log id, so only this import's rows are
        // removed.
        QFilter[] filters = {new QFilter("logid", "=", logId)};
        new HRBaseServiceHelper(POLICY_TMP).deleteByFilter(filters);
        new HRBaseServiceHelper(RULE_TMP).deleteByFilter(filters);
    }

    /**
     * 按编码匹配基础资料，有版本的基础资料（含 boid 和 iscurrentversion）取当前版本
     *
     * @return 基础资料的id和名称，匹配不到为null
     */
    public static DynamicObject queryBaseData(String entityNum, String number) {
        QFilter filter = new QFilter("number", "=", number);
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        // The current-version filter is added only when the entity has both boid and
        // iscurrentversion fields. A versioned entity therefore matches its current row rather
        // than an older version.
        if (allFields.containsKey("boid") && allFields.containsKey("iscurrentversion")) {
            filter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        // Only id and name are selected. TempToFormalService reads just the id.
        return QueryServiceHelper.queryOne(entityNum, "id,name", new QFilter[]{filter});
    }
}
