package kd.hr.brm.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 场景参数引用检查
 */
public class SceneParamRefTool {

    public static DynamicObject[] queryDefaultResultsPolicy(Long sceneId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isReferred(Long sceneId, String param, DynamicObject[] policies, DynamicObject[] decisionTabs,
                                     String ioType, StringBuilder errorMsg) {
        throw new UnsupportedOperationException("TODO");
    }
}
