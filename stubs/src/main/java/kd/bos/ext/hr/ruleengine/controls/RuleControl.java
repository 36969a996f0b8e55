// Stand-in of the host platform: a rule-engine control (conditions or results of a rule): holds
// its business app, scene, rule or policy, and the rule JSON the user edits.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class RuleControl extends Control {
    private String bizApp;
    private String scene;
    private String rule;
    private String policy;
    private String value;

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** 日期选择结果，放进正在编辑的值里。 */
    public void setDate(String date) {
        Host.show(view, "date " + key + ": " + date);
    }
}
