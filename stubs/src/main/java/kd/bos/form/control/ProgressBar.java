// Stand-in of the host platform: a progress bar; while started, the host ticks its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** 一次进度轮询；到 100 即停。 */
    public void tick() {
        ProgressEvent evt = new ProgressEvent(this);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(evt));
        if (evt.getProgress() >= 100) {
            started = false;
        }
    }
}
