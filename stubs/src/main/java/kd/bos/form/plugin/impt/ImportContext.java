// Stand-in of the host platform: what an import runs with: the importing view, the import log id,
// the uploaded file's url and options.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final Object logId;
    private final String appId;
    private final String url;
    private final Map<String, Object> options = new HashMap<>();
    private boolean fromTask;

    public ImportContext(IFormView view, Object logId, String appId, Object a, Object b, Object c, Object d, String url) {
        this.view = view;
        this.logId = logId;
        this.appId = appId;
        this.url = url;
    }

    public ImportContext addOption(String key, Object value) {
        options.put(key, value);
        return this;
    }

    public void setFromTask(boolean fromTask) {
        this.fromTask = fromTask;
    }

    public IFormView getView() {
        return view;
    }

    public Object getLogId() {
        return logId;
    }

    public String getUrl() {
        return url;
    }
}
