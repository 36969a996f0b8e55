/*
 * Decides whether a policy's rules may be edited: a policy flagged issyspreset blocks editing, and
 * any other policy allows it.
 */
package kd.hr.brm.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 规则管理通用服务
 */
public class BrmService {

    /**
     * 策略的规则是否允许编辑：系统预置策略的规则不允许编辑
     */
    public static boolean isEditRule(DynamicObject policy) {
        return !policy.getBoolean("issyspreset");
    }
}
