// Stand-in of the host platform: the grid of an entry: selected rows and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    /** 选中行，第一行为当前行。 */
    public void selectRows(int[] rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void hyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }
}
