// Stand-in of the host platform: an entity type, its properties keyed case-insensitively. A type
// without metadata is free: it takes any key as a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public DynamicProperty getProperty(String key) {
        return (DynamicProperty) properties.get(key.toLowerCase(Locale.ROOT));
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return properties;
    }

    public boolean isFree() {
        return properties.isEmpty();
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
