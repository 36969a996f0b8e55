// Stand-in of the host platform: reads the runtime metadata of an entity.
package kd.bos.metadata.dao;

import kd.bos.host.Host;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(Host.type(id));
    }
}
