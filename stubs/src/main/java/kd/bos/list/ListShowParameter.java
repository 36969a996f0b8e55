// Stand-in of the host platform: what a list (an F7 picker) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Only stores the multi-select and look-up flags; this stub reads neither.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
