package kd.hr.brm.common.tools;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据包与JSON互转
 */
public class DynamicObjectJsonSerializer {

    public static String convertDynamicObjectToJson(DynamicObject dataEntity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static DynamicObject parseDynamicObjectJson(String json, String entityName) {
        throw new UnsupportedOperationException("TODO");
    }
}
