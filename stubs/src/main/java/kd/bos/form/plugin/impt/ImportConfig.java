// Stand-in of the host platform: an import's settings: its view and context.
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportConfig {
    private final IFormView view;
    private final ImportContext context;

    public ImportConfig(IFormView view, ImportContext context) {
        this.view = view;
        this.context = context;
    }

    public ImportContext getContext() {
        return context;
    }
}
