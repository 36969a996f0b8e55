// Stand-in of the host platform: a typed field of an entity (text, long, int, boolean, date, locale,
// basedata, mulbasedata, entry or object), with its referenced entity or entry type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final String displayName;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String refEntity, String displayName) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
