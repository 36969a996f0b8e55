// Stand-in of the host platform: the control that configures a decision table's condition or
// result parameters: the scene and the parameter list JSON.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class DecisionTableParam extends Control {
    private String scene;
    private String value;

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
