// Stand-in of the host platform: rule-engine checks of a decision table head.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public final class RuleValidateUtil {

    private RuleValidateUtil() {
    }

    /**
     * Fails with one message per fault: no condition parameter, no result parameter, a
     * parameter without a number, a condition parameter without an operator.
     */
    public static RuleValidateInfo validDecisionTableHead(DecisionTableHeadInfo head) {
        RuleValidateInfo info = new RuleValidateInfo();
        List<DecisionConditionParamInfo> conditions = head == null ? null : head.getConditionParams();
        List<DecisionParamInfo> results = head == null ? null : head.getResultParams();
        if (conditions == null || conditions.isEmpty()) {
            info.getMsgList().add("请配置条件参数。");
        } else {
            for (DecisionConditionParamInfo condition : conditions) {
                if (isEmpty(condition.getNumber())) {
                    info.getMsgList().add(String.format("条件参数“%s”未配置参数编码。", label(condition)));
                }
                Map<String, String> opt = condition.getOpt();
                if (opt == null || isEmpty(opt.get("value"))) {
                    info.getMsgList().add(String.format("条件参数“%s”未配置运算符。", label(condition)));
                }
            }
        }
        if (results == null || results.isEmpty()) {
            info.getMsgList().add("请配置结果参数。");
        } else {
            for (DecisionParamInfo result : results) {
                if (isEmpty(result.getNumber())) {
                    info.getMsgList().add(String.format("结果参数“%s”未配置参数编码。", label(result)));
                }
            }
        }
        info.setSuccess(info.getMsgList().isEmpty());
        return info;
    }

    private static String label(DecisionParamInfo param) {
        return isEmpty(param.getDisplayName()) ? String.valueOf(param.getName()) : param.getDisplayName();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
