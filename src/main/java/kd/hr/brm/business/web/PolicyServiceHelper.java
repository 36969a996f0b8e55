package kd.hr.brm.business.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 策略服务
 */
public class PolicyServiceHelper {

    public void updatePolicyType(long policyId, String policyType) {
        throw new UnsupportedOperationException("TODO");
    }

    public DynamicObject[] queryDecisionTabs(List<Long> policyIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
