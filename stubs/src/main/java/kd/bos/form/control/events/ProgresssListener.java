// Stand-in of the host platform: told on each progress tick.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
