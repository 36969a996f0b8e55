/*
 * Shares one FreemarkerUtil instance, created when the class loads, with every caller through a
 * static getter.
 */
package kd.hr.brm.business.web;

import kd.hr.hbp.business.util.FreemarkerUtil;

/**
 * 规则转换服务
 */
public class RuleTransferService {

    private static final FreemarkerUtil RULE_TRANSFER_UTIL = new FreemarkerUtil();

    /**
     * 规则表达式的模板渲染工具
     */
    public static FreemarkerUtil getRuleTransferUtil() {
        return RULE_TRANSFER_UTIL;
    }
}
