// Stand-in of the host platform: the rows of a multi-basedata field, each holding fbasedataid (the
// referenced row) and fbasedataid_id (its pk).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(String refEntity) {
        super(rowType(refEntity));
    }

    private static DynamicObjectType rowType(String refEntity) {
        DynamicObjectType type = new DynamicObjectType(refEntity + "_mul");
        type.addProperty(new DynamicProperty("fbasedataid", "basedata", refEntity, null));
        return type;
    }
}
