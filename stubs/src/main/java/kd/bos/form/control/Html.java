// Stand-in of the host platform: a control showing HTML.
package kd.bos.form.control;

import kd.bos.host.Host;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        Host.show(view, "html " + key + ": " + content);
    }
}
