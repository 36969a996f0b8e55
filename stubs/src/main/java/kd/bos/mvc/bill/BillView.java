// Stand-in of the host platform: the view of a bill: a form view with a bill status.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        Host.show(this, "status " + status);
    }
}
