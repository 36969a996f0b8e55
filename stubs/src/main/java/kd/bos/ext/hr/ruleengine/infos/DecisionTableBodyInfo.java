// Stand-in of the host platform: a rule-engine decision table row.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cell values keyed by the parameter's index as text; each value map holds at least "value"
 * and "displayValue" (a condition value also "opt", "displayCondition", "type", ...).
 */
public class DecisionTableBodyInfo {

    private Map<String, Map<String, String>> conditionValue = new LinkedHashMap<>();
    private Map<String, Map<String, String>> resultValue = new LinkedHashMap<>();

    public Map<String, Map<String, String>> getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(Map<String, Map<String, String>> conditionValue) {
        this.conditionValue = conditionValue;
    }

    public Map<String, Map<String, String>> getResultValue() {
        return resultValue;
    }

    public void setResultValue(Map<String, Map<String, String>> resultValue) {
        this.resultValue = resultValue;
    }
}
