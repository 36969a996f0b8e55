/*
 * Lists the scene parameter types. Each constant carries the string code returned by getValue,
 * e.g. DYNAMICOBJECT maps to "dynamicObject".
 */
package kd.hr.brm.common.enums;

/**
 * 场景参数类型
 */
public enum ParamTypeEnum {
    /** 文本 */
    STRING("string"),
    /** 业务对象 */
    DYNAMICOBJECT("dynamicObject"),
    /** 基础资料 */
    BASEDATA("basedata"),
    /** 下拉列表 */
    ENUM("enum"),
    /** 日期 */
    DATE("date");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 参数类型值
     */
    public String getValue() {
        return value;
    }
}
