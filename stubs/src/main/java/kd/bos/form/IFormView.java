// Stand-in of the host platform: what a plug-in sees of its form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    String getPageId();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showMessage(String text);

    void showMessage(String text, String detail, MessageTypes type);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void download(String url);

    Object getService(Class<?> type);
}
