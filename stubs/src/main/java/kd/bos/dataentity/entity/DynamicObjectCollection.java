// Stand-in of the host platform: the rows of an entry, or the rows a query returns.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Collection<DynamicObject> rows) {
        super(rows);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    /** 按位置重排 seq（1 起）。 */
    public void resetSeq() {
        for (int i = 0; itemType.getProperty("seq") != null && i < size(); i++) {
            get(i).set("seq", i + 1);
        }
    }
}
