// Stand-in of the host platform: the host's runtime: form metadata, the in-memory store, the
// current user's grants, the open views, pending confirms and what the views show.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    /** 表单所属应用。 */
    public static final String APP_ID = "1IMTC4ANI0KA";
    private static final Map<String, FormMeta> METAS = new HashMap<>();
    /** 宿主的实体列表：有元数据的全部表单和实体，只列一次。 */
    private static final List<String> ENTITY_IDS = FormMeta.ids();
    private static final Map<String, DynamicObjectType> FREE_TYPES = new HashMap<>();
    private static final Map<String, List<DynamicObject>> STORE = new LinkedHashMap<>();
    private static final Map<String, String> SNAPSHOT = new HashMap<>();
    private static final List<String> GRANTS = new ArrayList<>();
    private static final List<String> OUT = new ArrayList<>();
    private static final List<FormView> VIEWS = new ArrayList<>();
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static int pageSeq;

    private Host() {
    }

    /** 清空存储、视图和输出，载入宿主的实体列表和场景：当前用户、授权和存储数据。 */
    public static synchronized void load(JSONObject scenario) {
        STORE.clear();
        SNAPSHOT.clear();
        GRANTS.clear();
        OUT.clear();
        VIEWS.clear();
        PAGES.clear();
        confirmListener = null;
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        if (scenario.containsKey("grants")) {
            for (Object grant : scenario.getJSONArray("grants")) {
                JSONObject g = (JSONObject) grant;
                GRANTS.add(g.getString("user") + "|" + g.getString("app") + "|" + g.getString("entity") + "|" + g.getString("perm"));
            }
        }
        for (String id : ENTITY_IDS) {
            DynamicObject entity = new DynamicObject(type("bos_entityobject"));
            entity.set("id", id);
            entity.set("number", id);
            entity.set("dentityid", id);
            entity.set("name", meta(id).name);
            rows("bos_entityobject").add(entity);
        }
        JSONObject store = scenario.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object row : store.getJSONArray(entity)) {
                    rows(entity).add(fromMap(type(entity), (Map<?, ?>) row));
                }
            }
        }
        STORE.forEach((entity, rows) -> rows.forEach(row -> SNAPSHOT.put(entity + "#" + row.getPkValue(), json(row))));
    }

    static FormMeta meta(String id) {
        synchronized (METAS) {
            return METAS.computeIfAbsent(id, FormMeta::load);
        }
    }

    /** 实体类型；没有元数据的实体为自由类型。 */
    public static DynamicObjectType type(String entity) {
        FormMeta meta = meta(entity);
        if (meta != null) {
            return meta.type;
        }
        synchronized (FREE_TYPES) {
            return FREE_TYPES.computeIfAbsent(entity, DynamicObjectType::new);
        }
    }

    // ---------------- store ----------------

    public static synchronized List<DynamicObject> rows(String entity) {
        return STORE.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** 按主键找存储行，主键按文本比较。 */
    public static synchronized DynamicObject find(String entity, Object pk) {
        for (DynamicObject row : rows(entity)) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        return null;
    }

    public static DynamicObject findOrCreate(String entity, Object pk) {
        DynamicObject row = find(entity, pk);
        if (row == null) {
            row = new DynamicObject(type(entity));
            row.set("id", pk);
        }
        return row;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** 写入存储：没有主键的先分配主键，同主键的行被替换。 */
    public static synchronized DynamicObject save(DynamicObject dataEntity) {
        Object pk = dataEntity.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            dataEntity.set("id", newId());
        }
        for (Object item : dataEntity.getDataEntityType().getAllFields().values()) {
            DynamicProperty property = (DynamicProperty) item;
            if ("entry".equals(property.getType())) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(property.getName())) {
                    if (row.getLong("id") == 0) {
                        row.set("id", newId());
                    }
                }
            }
        }
        List<DynamicObject> rows = rows(dataEntity.getDataEntityType().getName());
        DynamicObject copy = fromMap(dataEntity.getDataEntityType(), toMap(dataEntity));
        DynamicObject old = find(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue());
        if (old == null) {
            rows.add(copy);
        } else {
            rows.set(rows.indexOf(old), copy);
        }
        return copy;
    }

    public static synchronized void delete(String entity, Object pk) {
        rows(entity).remove(find(entity, pk));
    }

    /** 数据包转为普通结构：基础资料取主键，多选基础资料取主键列表，分录取行列表。 */
    public static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        DynamicObjectType type = row.getDataEntityType();
        if (type.isFree()) {
            return freeValues(row);
        }
        for (Object item : type.getAllFields().values()) {
            DynamicProperty property = (DynamicProperty) item;
            String name = property.getName();
            switch (property.getType()) {
                case "basedata":
                    map.put(name, row.get(name + "_id"));
                    break;
                case "mulbasedata":
                    List<Object> pks = new ArrayList<>();
                    row.getDynamicObjectCollection(name).forEach(r -> pks.add(r.get("fbasedataid_id")));
                    map.put(name, pks);
                    break;
                case "entry":
                    List<Object> rows = new ArrayList<>();
                    row.getDynamicObjectCollection(name).forEach(r -> rows.add(toMap(r)));
                    map.put(name, rows);
                    break;
                case "locale":
                    map.put(name, row.get(name) == null ? null : new HashMap<>((LocaleString) row.get(name)));
                    break;
                default:
                    map.put(name, row.get(name));
            }
        }
        return map;
    }

    private static Map<String, Object> freeValues(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.values().forEach((k, v) -> map.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        return map;
    }

    public static DynamicObject fromMap(DynamicObjectType type, Map<?, ?> map) {
        DynamicObject row = new DynamicObject(type);
        map.forEach((key, value) -> {
            DynamicProperty property = type.getProperty(String.valueOf(key));
            if (property != null && "entry".equals(property.getType())) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(property.getName());
                for (Object item : (Collection<?>) value) {
                    rows.add(fromMap(property.getItemType(), (Map<?, ?>) item));
                }
            } else {
                row.set(String.valueOf(key), value);
            }
        });
        return row;
    }

    public static String json(DynamicObject row) {
        return JSON.toJSONString(toMap(row), SerializerFeature.WriteDateUseDateFormat, SerializerFeature.MapSortField);
    }

    /** 与载入时相比，新增或变化的存储行。 */
    public static synchronized List<String> changes() {
        List<String> lines = new ArrayList<>();
        STORE.forEach((entity, rows) -> rows.forEach(row -> {
            String now = json(row);
            String before = SNAPSHOT.get(entity + "#" + row.getPkValue());
            if (!now.equals(before)) {
                lines.add((before == null ? "added " : "changed ") + entity + " " + now);
            }
        }));
        return lines;
    }

    public static synchronized boolean hasGrant(long user, String app, String entity, String perm) {
        return GRANTS.contains(user + "|" + app + "|" + entity + "|" + perm);
    }

    // ---------------- views ----------------

    public static synchronized void show(IFormView view, String text) {
        OUT.add("[" + (view == null ? "host" : view.getFormShowParameter().getFormId()) + "] " + text);
    }

    /** 取走目前的输出。 */
    public static synchronized List<String> takeOutput() {
        List<String> lines = new ArrayList<>(OUT);
        OUT.clear();
        return lines;
    }

    public static synchronized FormView view(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public static synchronized FormView top() {
        return VIEWS.isEmpty() ? null : VIEWS.get(VIEWS.size() - 1);
    }

    /** 最上层的该表单（其上可有别的表单，如未关的子页面）。 */
    public static synchronized FormView top(String formId) {
        for (int i = VIEWS.size() - 1; i >= 0; i--) {
            if (VIEWS.get(i).getFormShowParameter().getFormId().equals(formId)) {
                return VIEWS.get(i);
            }
        }
        return null;
    }

    public static synchronized void closed(FormView view) {
        VIEWS.remove(view);
        PAGES.remove(view.getPageId());
    }

    /** 打开场景的首个表单，其父页面为列表。 */
    public static FormView start(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter root = new FormShowParameter();
        root.setFormId("bos_list");
        root.setPageId("root");
        ListView list = new ListView(root);
        synchronized (Host.class) {
            PAGES.put("root", list);
        }
        FormShowParameter parameter = pk == null ? new FormShowParameter() : new BillShowParameter();
        if (pk != null) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return open(parameter, list);
    }

    /** 打开表单：建模型、视图、控件和插件，再依次触发插件的打开事件。 */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormMeta meta = meta(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + parameter.getFormId());
        }
        Map<String, Object> params = new HashMap<>();
        parameter.getCustomParams().forEach((k, v) -> params.put(k, v == null || parent instanceof ListView ? v : JSON.toJSON(v)));
        parameter.setCustomParams(params);
        synchronized (Host.class) {
            if (parameter.getPageId() == null) {
                parameter.setPageId(parameter.getFormId() + "_" + (++pageSeq));
            }
            if (parameter.getParentPageId() == null) {
                parameter.setParentPageId(parent.getPageId());
            }
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(APP_ID);
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InCurrentForm) {
            parent.setClosed(true);
            closed(parent);
        }
        show(parent, "open " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ") " + JSON.toJSONString(params, SerializerFeature.MapSortField));
        FormView view = meta.bill ? new BillView(parameter) : new FormView(parameter);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : find(meta.id, pk);
        if (pk != null && stored == null) {
            throw new IllegalArgumentException("no " + meta.id + " row " + pk);
        }
        DynamicObject data = stored == null ? new DynamicObject(meta.type) : fromMap(meta.type, toMap(stored));
        if (stored == null) {
            meta.defaults.forEach(data::set);
            meta.defaultRows.forEach((entry, count) -> {
                for (int i = 0; i < count; i++) {
                    data.getDynamicObjectCollection(entry).addNew();
                }
            });
        }
        view.setModel(data);
        meta.controls.forEach((key, type) -> view.addControl(key, control(type)));
        meta.operations.forEach(view::addOperation);
        for (String plugin : meta.plugins) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + plugin, e);
            }
        }
        synchronized (Host.class) {
            VIEWS.add(view);
            PAGES.put(parameter.getPageId(), view);
        }
        EventObject event = new EventObject(view);
        // Plug-ins here get only initialize, registerListener, afterCreateNewData, beforeBindData
        // and afterBindData; preOpenForm is never raised in this stub, whereas the platform raises
        // it on the form's plug-ins before the form is opened.
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(p -> p.registerListener(event));
        // A form opened on a stored row raises no load event in this stub, while the platform's
        // bill model raises afterLoadData for data it loads.
        if (stored == null) {
            view.getPlugins().forEach(p -> p.afterCreateNewData(event));
        }
        view.getPlugins().forEach(p -> p.beforeBindData(event));
        view.getPlugins().forEach(p -> p.afterBindData(event));
        return view;
    }

    private static Control control(String type) {
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.ext.hr.ruleengine.controls."}) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // 下一个包
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control type " + type);
    }

    public static synchronized void confirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    /** 回答待定的确认框。 */
    public static void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener;
        FormView view;
        synchronized (Host.class) {
            listener = confirmListener;
            view = confirmView;
            confirmListener = null;
        }
        if (listener == null) {
            throw new IllegalStateException("no confirm is open");
        }
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), result));
    }

    /** 轮询各已启动的进度条，直到全部停下、到 100 或所在表单关闭。 */
    public static void waitProgress(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            List<ProgressBar> bars = new ArrayList<>();
            synchronized (Host.class) {
                for (FormView view : VIEWS) {
                    for (String key : view.getControlKeys()) {
                        Control control = view.getControl(key);
                        if (control instanceof ProgressBar && ((ProgressBar) control).isStarted()) {
                            bars.add((ProgressBar) control);
                        }
                    }
                }
            }
            if (bars.isEmpty()) {
                return;
            }
            for (ProgressBar bar : bars) {
                if (!((FormView) bar.getView()).isClosed()) {
                    bar.tick();
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("progress did not end");
    }
}
