// Stand-in of the host platform: the HR base of edit-page plug-ins.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
    /** 关闭时不做修改检查的字段。 */
    protected List<String> getUnCheckField() {
        return new ArrayList<>();
    }
}
