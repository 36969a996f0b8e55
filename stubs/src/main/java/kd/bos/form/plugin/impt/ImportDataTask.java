// Stand-in of the host platform: one step of an import run by the plain batch import.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.context.RequestContext;

public class ImportDataTask implements Runnable {
    private final RequestContext rc;
    private final ImportConfig config;
    private final String step;

    public ImportDataTask(RequestContext rc, ImportConfig config, String step) {
        this.rc = rc;
        this.config = config;
        this.step = step;
    }

    /** 导入日志的单据编号。 */
    public static String getCacheKey(String billFormId, String pageId) {
        return billFormId + "_" + pageId;
    }

    @Override
    public void run() {
        new BatchImportPlugin().setContext(rc, config.getContext(), List.of(step)).run();
    }
}
