// Stand-in of the host platform: the rule-engine comparison operators.
package kd.bos.ext.hr.ruleengine.enums;

import java.util.HashMap;
import java.util.Map;

public enum RuleOperatorEnum {
    EQUAL("==", "等于"),
    NOT_EQUAL("!=", "不等于"),
    GREATER(">", "大于"),
    GREATER_EQUAL(">=", "大于等于"),
    LESS("<", "小于"),
    LESS_EQUAL("<=", "小于等于"),
    CONTAINS("contains", "包含"),
    NOT_CONTAINS("notContains", "不包含"),
    IN("in", "在列表中"),
    NOT_IN("notIn", "不在列表中"),
    IS_NULL("isNull", "为空"),
    IS_NOT_NULL("isNotNull", "不为空"),
    IS_OR_IS_SUB("isOrIsSub", "等于或下级");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** A new map holding "value" and "name". */
    public Map<String, String> getOperatorMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put("value", value);
        map.put("name", name);
        return map;
    }

    /** The operator of the value; null when unknown. */
    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum operator : values()) {
            if (operator.value.equals(value)) {
                return operator;
            }
        }
        return null;
    }
}
