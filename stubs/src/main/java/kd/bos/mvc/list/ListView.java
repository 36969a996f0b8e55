// Stand-in of the host platform: the list that opens edit pages; the root parent of the first form.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    public ListView(FormShowParameter parameter) {
        super(parameter);
    }
}
