// Stand-in of the host platform: the editor of a basedata field; opening its F7 list tells the
// listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;


import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        new ArrayList<>(f7Listeners).forEach(l -> l.beforeF7Select(evt));
    }
}
