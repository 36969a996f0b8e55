// Stand-in of the host platform: the rule-engine control of a rule's conditions.
package kd.bos.ext.hr.ruleengine.controls;

public class RuleCondition extends RuleControl {
    private int defaultRows = 1;
    private Boolean showDeleteOnlyOneRow = Boolean.FALSE;

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    public void setShowDeleteOnlyOneRow(Boolean showDeleteOnlyOneRow) {
        this.showDeleteOnlyOneRow = showDeleteOnlyOneRow;
    }
}
