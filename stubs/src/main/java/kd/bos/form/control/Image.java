// Stand-in of the host platform: an image control that takes uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void upload(String url) {
        new ArrayList<>(uploadListeners).forEach(l -> l.upload(new UploadEvent(this, new Object[]{url})));
    }
}
