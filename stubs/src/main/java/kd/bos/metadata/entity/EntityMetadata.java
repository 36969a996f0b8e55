// Stand-in of the host platform: the metadata of an entity: its type.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadata {
    private final DynamicObjectType type;

    public EntityMetadata(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }
}
