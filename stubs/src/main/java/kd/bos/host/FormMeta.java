// Stand-in of the host platform: the metadata of one form or entity, read from
// src/main/resources/metadata/<id>.json (or that of the form named by "like"): its name, plug-ins, fields ("type [ref] [display name]"), entries
// with their fields and default rows, default values of new data, controls by type, operations by type.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class FormMeta {
    final String id;
    final String name;
    final boolean bill;
    final List<String> plugins = new ArrayList<>();
    final DynamicObjectType type;
    final Map<String, String> controls = new LinkedHashMap<>();
    final Map<String, String> operations = new LinkedHashMap<>();
    final Map<String, Integer> defaultRows = new LinkedHashMap<>();
    final Map<String, Object> defaults = new LinkedHashMap<>();

    private final JSONObject json;

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.name = json.getString("name");
        this.bill = json.getBooleanValue("bill");
        this.type = new DynamicObjectType(id);
        if (json.containsKey("plugins")) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entryJson = entries.getJSONObject(entry);
                DynamicObjectType itemType = new DynamicObjectType(entry);
                itemType.addProperty(new DynamicProperty("seq", "int", null, null));
                addFields(itemType, entryJson.getJSONObject("fields"));
                DynamicProperty property = new DynamicProperty(entry, "entry", null, null);
                property.setItemType(itemType);
                type.addProperty(property);
                controls.put(entry, "EntryGrid");
                defaultRows.put(entry, entryJson.getIntValue("rows"));
            }
        }
        JSONObject controlJson = json.getJSONObject("controls");
        if (controlJson != null) {
            controlJson.forEach((key, value) -> controls.put(key, (String) value));
        }
        JSONObject defaultJson = json.getJSONObject("defaults");
        if (defaultJson != null) {
            defaults.putAll(defaultJson);
        }
        JSONObject operationJson = json.getJSONObject("operations");
        if (operationJson != null) {
            operationJson.forEach((key, value) -> operations.put(key, (String) value));
        }
    }

    private void addFields(DynamicObjectType target, JSONObject fields) {
        target.addProperty(new DynamicProperty("id", "long", null, null));
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            String[] spec = fields.getString(key).trim().split("\\s+", 3);
            boolean ref = spec[0].endsWith("basedata");
            String display = spec.length > (ref ? 2 : 1) ? (ref ? spec[2] : spec[1] + (spec.length > 2 ? " " + spec[2] : "")) : null;
            target.addProperty(new DynamicProperty(key, spec[0], ref ? spec[1] : null, display));
            String editor = ref ? ("mulbasedata".equals(spec[0]) ? "MulBasedataEdit" : "BasedataEdit") : "text".equals(spec[0]) ? "TextEdit" : "FieldEdit";
            controls.put(key, editor);
        }
    }

    /** 有元数据的全部表单和实体。 */
    static List<String> ids() {
        try (Stream<Path> files = Files.list(Path.of(FormMeta.class.getResource("/metadata").toURI()))) {
            return files.map(file -> file.getFileName().toString().replace(".json", "")).sorted().toList();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("metadata", e);
        }
    }

    /** 读取表单元数据；没有元数据文件时返回 null。 */
    static FormMeta load(String id) {
        try (InputStream in = FormMeta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            // "like": 与另一表单的元数据相同
            return new FormMeta(id, json.containsKey("like") ? load(json.getString("like")).json : json);
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }
}
