// Stand-in of the host platform: who gets the answer to a confirm, under which callback id.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack plugin;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getPlugin() {
        return plugin;
    }
}
