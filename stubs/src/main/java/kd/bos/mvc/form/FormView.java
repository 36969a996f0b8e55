// Stand-in of the host platform: an open form: its model, plug-ins, controls and page cache. What
// it shows goes to the host's output.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> operations = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private AbstractFormDataModel model;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    public void setModel(DynamicObject dataEntity) {
        model = new AbstractFormDataModel(dataEntity, args -> plugins.forEach(p -> p.propertyChanged(args)));
    }

    public void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public void addOperation(String key, String type) {
        operations.put(key, type);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public java.util.Set<String> getControlKeys() {
        return controls.keySet();
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return Host.view(parameter.getParentPageId());
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public void showForm(FormShowParameter child) {
        Host.open(child, this);
    }

    /** 执行操作：先问插件，未取消时按元数据里的类型执行，再通知插件。 */
    public void invokeOperation(String key) {
        String type = operations.get(key);
        if (type == null) {
            throw new IllegalArgumentException("no operation " + key + " on " + parameter.getFormId());
        }
        String[] spec = type.split("\\s+");
        AbstractOperate operate = new AbstractOperate(key, spec[0], parameter.getFormId());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.show(this, "operation " + key + " cancelled");
            return;
        }
        switch (spec[0]) {
            case "save":
                Host.save(model.getDataEntity());
                Host.show(this, "saved " + model.getDataEntity().getPkValue());
                break;
            case "moveentryup":
            case "moveentrydown":
                moveEntryRow(spec[1], "moveentryup".equals(spec[0]) ? -1 : 1);
                break;
            case "newentry":
                model.batchCreateNewEntryRow(spec[1], 1);
                break;
            case "deleteentry":
                EntryGrid grid = (EntryGrid) controls.get(spec[1]);
                model.deleteEntryRows(spec[1], grid.getSelectRows());
                grid.selectRows(new int[0]);
                break;
            default:
                break;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
        plugins.forEach(p -> p.afterDoOperation(after));
        if ("close".equals(spec[0])) {
            close();
        }
    }

    private void moveEntryRow(String entry, int step) {
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        int current = model.getEntryCurrentRowIndex(entry);
        int target = current + step;
        if (target < 0 || target >= rows.size()) {
            return;
        }
        rows.add(target, rows.remove(current));
        rows.resetSeq();
        model.setEntryCurrentRowIndex(entry, target);
        Control grid = controls.get(entry);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(new int[]{target});
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        closed = true;
        Host.closed(this);
        Host.show(this, "close" + (model.getDataChanged() ? " (data changed)" : ""));
        if (parameter.getCloseCallBack() != null) {
            Object target = parameter.getCloseCallBack().getPlugin();
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).closedCallBack(evt);
            } else if (target instanceof Consumer) {
                ((Consumer<ClosedCallBackEvent>) target).accept(evt);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.show(this, "return to parent: " + (data instanceof String ? data : JSON.toJSONString(data instanceof DynamicObject ? Host.toMap((DynamicObject) data) : data)));
    }

    @Override
    public void showTipNotification(String text) {
        Host.show(this, "tip: " + text);
    }

    @Override
    public void showErrorNotification(String text) {
        Host.show(this, "error: " + text);
    }

    @Override
    public void showMessage(String text) {
        Host.show(this, "message: " + text);
    }

    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        Host.show(this, "message: " + text + " / " + detail);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.confirm(this, listener);
        Host.show(this, "confirm: " + text + " [" + options + "]");
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            if (!show.equals(visible.put(key, show))) {
                Host.show(this, (show ? "show " : "hide ") + key);
            }
        }
    }

    @Override
    public void setEnable(Boolean on, String... keys) {
        for (String key : keys) {
            if (!on.equals(enable.put(key, on))) {
                Host.show(this, (on ? "enable " : "lock ") + key);
            }
        }
    }

    @Override
    public void setEnable(Boolean on, int row, String... keys) {
        for (String key : keys) {
            if (!on.equals(enable.put(key + "#" + row, on))) {
                Host.show(this, (on ? "enable " : "lock ") + key + " row " + row);
            }
        }
    }

    /**
     * Only renumbers the rows when the key names an entry collection; no control is redrawn here,
     * unlike the platform's view, which refreshes the control with that key.
     */
    @Override
    public void updateView(String key) {
        Object value = model.getDataEntity().get(key);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).resetSeq();
        }
    }

    /**
     * Ignores both arguments and changes nothing in this stub, while the platform's view applies
     * the given metadata to the control with that key on the page.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
    }

    @Override
    public void download(String url) {
        Host.show(this, "download: " + url);
    }

    /**
     * Ignores the requested type and always gives a client proxy that only prints each action and
     * its parameter, while the platform's view returns its service of the type asked for.
     */
    @Override
    public Object getService(Class<?> type) {
        return (IClientViewProxy) (action, param) -> Host.show(this, "client " + action + ": " + param);
    }
}
