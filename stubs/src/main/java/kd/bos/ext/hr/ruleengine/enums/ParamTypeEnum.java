// Stand-in of the host platform: the rule-engine parameter types.
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    STRING("string"),
    DYNAMICOBJECT("dynamicObject"),
    BASEDATA("basedata"),
    ENUM("enum"),
    DATE("date"),
    NUMBER("number"),
    BOOLEAN("boolean");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
