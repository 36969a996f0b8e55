package kd.hr.brm.business.util;

/**
 * 规则条件、结果的预览文本
 */
public class RulePreviewUtil {

    public static String getConditionPreviewStr(String conditionJson, long sceneId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getResultPreviewStr(String resultJson, long sceneId) {
        throw new UnsupportedOperationException("TODO");
    }
}
