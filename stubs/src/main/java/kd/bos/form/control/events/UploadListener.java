// Stand-in of the host platform: told when a file is uploaded.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);
}
