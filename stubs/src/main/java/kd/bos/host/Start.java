// Stand-in of the host platform: the start program. It loads a scenario file (store rows, user,
// grants, the form to open, user actions), opens the form through the host, performs each action
// and prints what the views show after it, then the store rows that changed.
package kd.bos.host;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DecisionTableParam;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        // POI 的日志不接日志框架
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        run(JSON.parseObject(Files.readString(Path.of(args[0]))), System.out);
    }

    /** 执行一个场景，每步之后打印各视图所显示的内容。 */
    public static void run(JSONObject scenario, PrintStream out) {
        Host.load(scenario);
        JSONObject open = scenario.getJSONObject("open");
        out.println("> open " + open.getString("form"));
        step(out, () -> {
            Map<String, Object> params = new HashMap<>();
            JSONObject longs = open.getJSONObject("params");
            if (longs != null) {
                longs.forEach((k, v) -> params.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
            }
            JSONObject ints = open.getJSONObject("intParams");
            if (ints != null) {
                params.putAll(ints);
            }
            Host.start(open.getString("form"), open.get("pk"), params);
        });
        JSONArray actions = scenario.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            out.println("> " + action.toJSONString());
            step(out, () -> perform(action));
        }
        out.println("> store changes");
        Host.changes().forEach(line -> out.println("  " + line));
    }

    private static void step(PrintStream out, Action action) {
        try {
            action.run();
        } catch (Exception e) {
            Host.show(null, "exception: " + e);
        }
        Host.takeOutput().forEach(line -> out.println("  " + line));
    }

    private interface Action {
        void run() throws Exception;
    }

    /** 在最上层的表单（或 "form" 所指的最上层该表单）上执行一个用户动作。 */
    public static void perform(JSONObject action) throws Exception {
        FormView view = action.containsKey("form") ? Host.top(action.getString("form")) : Host.top();
        String key = action.getString("key");
        Control control = key == null ? null : view.getControl(key);
        Integer row = action.getInteger("row");
        switch (action.getString("do")) {
            case "operation":
                view.invokeOperation(key);
                break;
            case "click":
                if (row != null) {
                    view.getModel().setEntryCurrentRowIndex(action.getString("entry"), row);
                }
                control.click();
                break;
            case "change":
                if (row == null) {
                    view.getModel().setValue(action.getString("field"), action.get("value"));
                } else {
                    view.getModel().setValue(action.getString("field"), action.get("value"), row);
                }
                break;
            case "select":
                ((EntryGrid) view.getControl(action.getString("entry"))).selectRows(action.getJSONArray("rows").toJavaList(Integer.class)
                        .stream().mapToInt(Integer::intValue).toArray());
                break;
            case "hyperlink":
                ((EntryGrid) view.getControl(action.getString("entry"))).hyperLinkClick(action.getString("field"), row);
                break;
            case "event":
                CustomEventArgs args = new CustomEventArgs(control, key, action.getString("name"), action.getString("args"));
                view.getPlugins().forEach(p -> p.customEvent(args));
                break;
            case "value":
                String value = action.get("value") instanceof String ? action.getString("value") : JSON.toJSONString(action.get("value"));
                if (control instanceof RuleControl) {
                    ((RuleControl) control).setValue(value);
                } else if (control instanceof DecisionTableParam) {
                    ((DecisionTableParam) control).setValue(value);
                } else {
                    ((DecisionTable) control).setValueAndUpdateControl(value);
                }
                break;
            case "date":
                view.getPageCache().put("ruleDateFormat", action.getString("format"));
                view.getModel().setValue("ruledate", action.get("date"));
                break;
            case "upload":
                Path file = Path.of(action.getString("file"));
                try (InputStream in = Files.newInputStream(file)) {
                    String name = file.getFileName().toString();
                    ((Image) control).upload(FileServiceFactory.getAttachmentFileService()
                            .upload(new FileItem(name, "upload/" + new Date().getTime() + "/" + name, in)));
                }
                break;
            case "confirm":
                Host.answer(MessageBoxResult.valueOf(action.getString("answer")));
                break;
            case "f7":
                openF7(view, action.getString("field"));
                break;
            case "return":
                returnAndClose(view, action);
                break;
            case "close":
                view.close();
                break;
            case "wait":
                Host.waitProgress(30000);
                break;
            case "show":
                Host.show(view, "data " + Host.json(view.getModel().getDataEntity()));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private static void openF7(FormView view, String field) {
        BasedataEdit edit = view.getControl(field);
        DynamicObject data = view.getModel().getDataEntity();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(data.getDynamicObjectType().getProperty(field).getRefEntity());
        parameter.setLookUp(true);
        edit.beforeF7Select(new BeforeF7SelectEvent(edit, data.getDynamicObjectType().getProperty(field), parameter));
        Consumer<ClosedCallBackEvent> pick = evt -> {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                view.getModel().setValue(field, rows.get(0).getPrimaryKeyValue());
            }
        };
        parameter.setCloseCallBack(new CloseCallBack(pick, field));
        view.showForm(parameter);
    }

    private static void returnAndClose(FormView view, JSONObject action) {
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            String entity = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            List<Object> pks = action.getJSONArray("pks");
            for (Object pk : pks) {
                DynamicObject row = Host.find(entity, pk);
                rows.add(new ListSelectedRow(row.getPkValue(), row.getString("number"), row.getString("name")));
            }
            view.returnDataToParent(rows);
        } else {
            view.returnDataToParent(action.get("data"));
        }
        view.close();
    }
}
