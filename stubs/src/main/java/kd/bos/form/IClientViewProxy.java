// Stand-in of the host platform: actions sent to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
