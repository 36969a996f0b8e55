/*
 * updatePolicyType loads one brm_policy by id, sets its type and saves it. queryDecisionTabs loads
 * the brm_decision_tables rows whose policyid is in the given list, in a single query.
 */
package kd.hr.brm.business.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略服务
 */
public class PolicyServiceHelper {

    /**
     * 更新策略类型
     */
    public void updatePolicyType(long policyId, String policyType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy");
        DynamicObject policy = helper.loadDynamicObject(new QFilter("id", "=", policyId));
        policy.set("policytype", policyType);
        helper.saveOne(policy);
    }

    /**
     * 查询策略的决策表
     */
    public DynamicObject[] queryDecisionTabs(List<Long> policyIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_decision_tables");
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("policyid", "in", policyIds)});
    }
}
