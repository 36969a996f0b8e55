// Stand-in of the host platform: a rule-engine decision table condition parameter.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

public class DecisionConditionParamInfo extends DecisionParamInfo {

    /** The operator: "value" and "name" (see RuleOperatorEnum.getOperatorMap). */
    private Map<String, String> opt;
    /** Marks the admin-org column (smallest org first). */
    private boolean minOrgFirst;

    public Map<String, String> getOpt() {
        return opt;
    }

    public void setOpt(Map<String, String> opt) {
        this.opt = opt;
    }

    public boolean isMinOrgFirst() {
        return minOrgFirst;
    }

    public void setMinOrgFirst(boolean minOrgFirst) {
        this.minOrgFirst = minOrgFirst;
    }
}
