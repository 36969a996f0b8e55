/*
 * Shows the import success page, putting into the label success a localized message with the count
 * taken from the successCount custom parameter.
 */
package kd.hr.brm.formplugin.web.imt;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PolicyImportSuccessPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parameter must be present as an Integer; a null value fails on unboxing.
        int successCount = (int) this.getView().getFormShowParameter().getCustomParam("successCount");
        String tips = String.format(Locale.ROOT,
                ResManager.loadKDString("已成功导入%s条数据, 可到“快速测试”页面验证规则是否完整。",
                        "PolicyImportSuccessPlugin_0",
                        "hrmp-brm-formplugin"),
                successCount);
        Label label = this.getView().getControl("success");
        label.setText(tips);
    }
}
