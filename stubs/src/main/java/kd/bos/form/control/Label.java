// Stand-in of the host platform: a text label.
package kd.bos.form.control;

import kd.bos.host.Host;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        Host.show(view, "label " + key + ": " + text);
    }
}
