/*
 * Checks whether a scene parameter is referenced by the rules, decision tables or default results
 * of the policies it is given. isReferred receives the policies (for example from
 * queryDefaultResultsPolicy) and the decision tables as arguments. It appends one message per
 * reference to the caller's StringBuilder and reports whether it added any. Condition and result
 * JSON are reduced to lists of parameter codes. isUsed then matches either the code itself or any
 * field path below it.
 */
package kd.hr.brm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 场景参数引用检查
 */
public class SceneParamRefTool {

    /**
     * 输入参数的输入输出类型，其余为输出参数
     */
    private static final String IO_TYPE_INPUT = "input";

    /**
     * 查询场景下的策略，含策略类型和默认结果
     */
    public static DynamicObject[] queryDefaultResultsPolicy(Long sceneId) {
        // Selects only what isReferred reads: id and name for the messages, and defaultresult for
        // output-parameter checks.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy");
        return helper.queryOriginalCollection("id,name,policytype,defaultresult",
                new QFilter[]{new QFilter("scene.id", "=", sceneId)}).toArray(new DynamicObject[0]);
    }

    /**
     * 参数是否被策略的规则、决策表或默认结果引用，引用处追加到 errorMsg;
     * 输入参数查规则条件和决策表条件列，输出参数查规则结果、决策表结果列和默认结果
     *
     * @param param 参数标识，或业务对象字段的路径：参数标识.业务对象.字段
     * @param ioType input 为输入参数，其余为输出参数
     */
    public static boolean isReferred(Long sceneId, String param, DynamicObject[] policies, DynamicObject[] decisionTabs,
                                     String ioType, StringBuilder errorMsg) {
        // Any ioType other than exactly "input", including null, is treated as an output
        // parameter.
        boolean input = IO_TYPE_INPUT.equals(ioType);
        // The builder may already hold text from earlier checks, so the result compares against
        // its starting length rather than testing for emptiness.
        int originLength = errorMsg.length();
        // Collectors.toMap throws on a duplicate policy id or a null name, so each policy must
        // appear once and have a name.
        Map<Long, String> policyNames = Arrays.stream(policies)
                .collect(Collectors.toMap(policy -> policy.getLong("id"), policy -> policy.getString("name")));
        // 规则
        if (!policyNames.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_rulelist");
            // One query loads the rule lists of all given policies. It is skipped when no policies
            // are passed.
            DynamicObject[] ruleLists = helper.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("policy.id", "in", new ArrayList<>(policyNames.keySet()))});
            for (DynamicObject ruleList : ruleLists) {
                for (DynamicObject rule : ruleList.getDynamicObjectCollection("entryrulelist")) {
                    List<String> usedParams = input ? getConditionParams(rule.getString("filtercondition"))
                            : getResultParams(rule.getString("filterresult"));
                    // Input parameters are checked against each rule's condition JSON, and output
                    // parameters against its result JSON.
                    if (isUsed(usedParams, param)) {
                        appendMsg(errorMsg, String.format(Locale.ROOT, ResManager.loadKDString("策略“%1$s”的规则“%2$s”引用了参数“%3$s”。",
                                "SceneParamRefTool_0", "hrmp-brm-business"), policyNames.get(ruleList.getLong("policy.id")), rule.getString("rulename"), param));
                    }
                }
            }
        }
        // 决策表
        for (DynamicObject decisionTab : decisionTabs) {
            // Decision tables are checked even when no policies are given. A table whose head is
            // null counts as not using the parameter.
            DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(decisionTab.getString("tablehead"), DecisionTableHeadInfo.class);
            List<? extends DecisionParamInfo> headParams = headInfo == null ? null
                    : input ? headInfo.getConditionParams() : headInfo.getResultParams();
            List<String> usedParams = headParams == null ? null
                    : headParams.stream().map(DecisionParamInfo::getNumber).collect(Collectors.toList());
            if (isUsed(usedParams, param)) {
                appendMsg(errorMsg, String.format(Locale.ROOT, ResManager.loadKDString("策略“%1$s”的决策表引用了参数“%2$s”。",
                        "SceneParamRefTool_1", "hrmp-brm-business"), policyNames.get(decisionTab.getLong("policyid.id")), param));
            }
        }
        // 默认结果
        if (!input) {
            // Only output parameters are checked against default results. These are parsed in the
            // same list format as rule results.
            for (DynamicObject policy : policies) {
                if (isUsed(getResultParams(policy.getString("defaultresult")), param)) {
                    appendMsg(errorMsg, String.format(Locale.ROOT, ResManager.loadKDString("策略“%1$s”的默认结果引用了参数“%2$s”。",
                            "SceneParamRefTool_2", "hrmp-brm-business"), policy.getString("name"), param));
                }
            }
        }
        // Returns true exactly when at least one message was appended during this call.
        return errorMsg.length() > originLength;
    }

    /**
     * 引用处逐行追加
     */
    private static void appendMsg(StringBuilder errorMsg, String msg) {
        // Messages are separated by CRLF. A separator is also added when the builder held text
        // from before this call.
        if (errorMsg.length() > 0) {
            errorMsg.append("\r\n");
        }
        errorMsg.append(msg);
    }

    /**
     * 规则条件 JSON 中各条件的参数
     */
    private static List<String> getConditionParams(String conditionJson) {
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        // Returns null rather than an empty list when there are no conditions; isUsed treats both
        // as not used.
        if (conditionInfo == null || conditionInfo.getConditionList() == null) {
            return null;
        }
        return conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());
    }

    /**
     * 结果 JSON（结果项列表，每项与条件同形）中各结果项的参数
     */
    private static List<String> getResultParams(String resultJson) {
        List<ConditionInfo> results = SerializationUtils.fromJsonStringToList(resultJson, ConditionInfo.class);
        return results == null ? null : results.stream().map(ConditionInfo::getParam).collect(Collectors.toList());
    }

    /**
     * 参数本身，或其下的字段（以 参数. 开头）被使用即为引用
     */
    private static boolean isUsed(List<String> usedParams, String param) {
        // Example: param "emp" matches "emp" and "emp.org.name" but not "employee". Null entries
        // never match.
        return usedParams != null && usedParams.stream()
                .anyMatch(used -> param.equals(used) || (used != null && used.startsWith(param + ".")));
    }
}
