/*
 * Both preview methods parse the stored JSON, load the scene once to map parameter codes to
 * localized names, then append one fragment per item to a StringBuilder. Condition previews take
 * names from the scene's input parameters, and result previews take them from its output
 * parameters. getParamName and getValue apply the same fallbacks in both cases.
 */
package kd.hr.brm.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则条件、结果的预览文本。参数名取自场景的输入、输出参数（编码 -> 名称），场景中没有的参数显示 displayParam 或参数本身；
 * 值优先取 displayValue。空 JSON 预览为空。
 * <p>
 * 条件 JSON 为 RuleConditionInfo：conditionList 每项 {param, displayParam, operators, value, displayValue}，
 * conditionExpressList 按同一下标给出 {leftBracket, rightBracket, logical}，预览如“(年龄 大于 30 并且 职级 等于 P5)”。
 * <p>
 * 结果 JSON 为结果项的列表，每项与 ConditionInfo 同形 {param, displayParam, value, displayValue}，预览如“等级 = A；奖金 = 100”。
 */
public class RulePreviewUtil {

    public static String getConditionPreviewStr(String conditionJson, long sceneId) {
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        // A null parse result or a missing condition list gives an empty preview, and in that case
        // the scene is never loaded.
        if (conditionInfo == null || conditionInfo.getConditionList() == null) {
            return "";
        }
        Map<String, String> paramNames = getParamNames(sceneId, "sceneinputparams");
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        StringBuilder preview = new StringBuilder();
        for (int i = 0; i < conditionList.size(); i++) {
            ConditionInfo condition = conditionList.get(i);
            // The express list is read at the same index as the condition list, so it needs at
            // least as many entries.
            ConditionExpressInfo express = conditionInfo.getConditionExpressList().get(i);
            // An operator code that RuleOperatorEnum does not know is shown raw instead of as a
            // localized name.
            RuleOperatorEnum operator = RuleOperatorEnum.getEnum(condition.getOperators());
            String value = getValue(condition);
            // Null brackets print as nothing. An empty value drops both the value and its leading
            // space, so a condition without a value renders as just the name and the operator.
            preview.append(Objects.toString(express.getLeftBracket(), "")).append(getParamName(condition, paramNames)).append(' ')
                    .append(operator == null ? condition.getOperators() : operator.getName())
                    .append(value.isEmpty() ? "" : " " + value).append(Objects.toString(express.getRightBracket(), ""));
            // 最后一个条件之后不显示逻辑
            if (i < conditionList.size() - 1 && HRStringUtils.isNotEmpty(express.getLogical())) {
                // Only a logical that trims to exactly "and" gives 并且. Any other non-empty
                // logical, including "AND", gives 或者.
                preview.append("and".equals(express.getLogical().trim())
                        ? ResManager.loadKDString(" 并且 ", "RulePreviewUtil_0", "hrmp-brm-business")
                        : ResManager.loadKDString(" 或者 ", "RulePreviewUtil_1", "hrmp-brm-business"));
            }
        }
        return preview.toString();
    }

    public static String getResultPreviewStr(String resultJson, long sceneId) {
        List<ConditionInfo> resultList = SerializationUtils.fromJsonStringToList(resultJson, ConditionInfo.class);
        // An empty list still loads the scene but produces an empty string.
        if (resultList == null) {
            return "";
        }
        Map<String, String> paramNames = getParamNames(sceneId, "sceneoutputparams");
        StringBuilder preview = new StringBuilder();
        for (ConditionInfo result : resultList) {
            // The full-width separator goes before every item except the first. The first item is
            // detected by the builder still being empty, which works because every item appends at
            // least " = ".
            preview.append(preview.length() == 0 ? "" : "；").append(getParamName(result, paramNames)).append(" = ").append(getValue(result));
        }
        return preview.toString();
    }

    /**
     * 场景参数编码 -> 名称
     */
    private static Map<String, String> getParamNames(long sceneId, String entryName) {
        Map<String, String> paramNames = new HashMap<>(16);
        // An unknown scene id leaves the map empty, so every name falls back to displayParam or
        // the raw code.
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadDynamicObject(new QFilter("id", "=", sceneId));
        if (scene != null) {
            scene.getDynamicObjectCollection(entryName).forEach(param ->
                    paramNames.put(param.getString("number"), param.getLocaleString("name").getLocaleValue()));
        }
        return paramNames;
    }

    private static String getParamName(ConditionInfo info, Map<String, String> paramNames) {
        String name = paramNames.get(info.getParam());
        // Fallback order for the name: the scene's name, then displayParam, then the raw parameter
        // code.
        return HRStringUtils.isNotEmpty(name) ? name
                : HRStringUtils.isNotEmpty(info.getDisplayParam()) ? info.getDisplayParam() : info.getParam();
    }

    private static String getValue(ConditionInfo info) {
        return HRStringUtils.isNotEmpty(info.getDisplayValue()) ? info.getDisplayValue() : Objects.toString(info.getValue(), "");
    }
}
