// Stand-in of the host platform: a rule-engine rule condition (conditions and their brackets/logic).
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleConditionInfo {

    private List<ConditionInfo> conditionList;
    /** Read by the same index as conditionList. */
    private List<ConditionExpressInfo> conditionExpressList;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }
}
