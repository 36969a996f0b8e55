// Stand-in of the host platform: one rule-engine condition (parameter, operator, value).
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionInfo {

    private String param;
    private String displayParam;
    /** The operator value (see RuleOperatorEnum). */
    private String operators;
    private String value;
    private String displayValue;
    private String type;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
