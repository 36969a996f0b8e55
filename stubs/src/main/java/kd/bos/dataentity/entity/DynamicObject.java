// Stand-in of the host platform: a data entity typed by its entity. Keys are case-insensitive;
// dotted paths (scene.id) and basedata pks (policy_id) are read through; basedata is set by pk or
// by row and read as the referenced store row.
package kd.bos.dataentity.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Host;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getAllFields().values()) {
            DynamicProperty property = (DynamicProperty) p;
            values.put(key(property.getName()), defaultValue(property));
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private Object defaultValue(DynamicProperty property) {
        switch (property.getType()) {
            case "text": return "";
            case "long": return 0L;
            case "int": return 0;
            case "boolean": return Boolean.FALSE;
            case "locale": return new OrmLocaleValue();
            case "mulbasedata": return new MulBasedataDynamicObjectCollection(property.getRefEntity());
            case "entry": return new DynamicObjectCollection(property.getItemType());
            default: return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** 全部值（键为小写字段名），只读。 */
    public Map<String, Object> values() {
        return java.util.Collections.unmodifiableMap(values);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && "basedata".equals(ref.getType())) {
                return values.get(key(name));
            }
        }
        Object value = values.get(key(name));
        if (property != null && "basedata".equals(property.getType()) && value == null) {
            Object pk = values.get(key(name + "_id"));
            if (pk != null) {
                value = Host.findOrCreate(property.getRefEntity(), pk);
                values.put(key(name), value);
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        // A name that the entity type does not define is kept here as a plain value, and get gives
        // it back. The platform's DynamicObject instead rejects a property its type does not
        // define.
        if (property == null) {
            values.put(key(name), value);
            return;
        }
        values.put(key(name), convert(property, value));
    }

    private Object convert(DynamicProperty property, Object value) {
        switch (property.getType()) {
            case "text":
                return value == null ? null : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
            case "long":
                return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case "int":
                return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "boolean":
                return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return toDate(value);
            case "locale":
                OrmLocaleValue locale = new OrmLocaleValue();
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> locale.put(String.valueOf(k), v == null ? null : v.toString()));
                } else if (value != null) {
                    locale.setLocaleValue(value.toString());
                }
                return locale;
            case "basedata":
                return setBasedata(property, value);
            case "mulbasedata":
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(property.getRefEntity());
                Collection<?> items = value == null ? java.util.List.of() : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        item = ((DynamicObject) item).get("fbasedataid");
                    }
                    rows.addNew().set("fbasedataid", item);
                }
                return rows;
            default:
                return value;
        }
    }

    private Object setBasedata(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            values.put(key(property.getName() + "_id"), ((DynamicObject) value).getPkValue());
            return value;
        }
        boolean empty = value == null || "".equals(value.toString()) || "0".equals(value.toString());
        values.put(key(property.getName() + "_id"), empty ? null : value);
        return null;
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new OrmLocaleValue(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + Host.toMap(this);
    }
}
