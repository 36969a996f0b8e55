// Stand-in of the host platform: entity types by entity number, from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return Host.type(entityNumber);
    }
}
