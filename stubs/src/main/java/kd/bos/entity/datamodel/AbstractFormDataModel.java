// Stand-in of the host platform: the data model over one data entity. A value change marks the
// model changed and calls the listener, unless the model is initialising.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Consumer<PropertyChangedArgs> listener;
    private boolean changed;
    private boolean initializing;

    public AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.listener = listener;
    }

    /** The entry that holds the field, or null for a head field. */
    private String entryOf(String key) {
        if (dataEntity.getDataEntityType().getProperty(key) != null) {
            return null;
        }
        for (Object p : dataEntity.getDataEntityType().getAllFields().values()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property.getItemType() != null && property.getItemType().getProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (Objects.equals(old, now) || initializing) {
            return;
        }
        changed = true;
        DynamicObjectType type = target.getDataEntityType();
        ChangeData data = new ChangeData(entry == null ? 0 : row, target, now);
        listener.accept(new PropertyChangedArgs(type.getProperty(key), new ChangeData[]{data}));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry.toLowerCase(), 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public void insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        rows.resetSeq();
        changed = true;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        changed = true;
        return created;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[setter.getRows().size()];
        int i = 0;
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int f = 0; f < setter.getFields().size(); f++) {
                row.set(setter.getFields().get(f), values[f]);
            }
            created[i++] = rows.size() - 1;
        }
        changed = true;
        return created;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection collection = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            collection.remove(sorted[i]);
        }
        collection.resetSeq();
        changed = true;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        changed = true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
