// Stand-in of the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int getEntryRowCount(String entry);

    void insertEntryRow(String entry, int row);

    int[] batchCreateNewEntryRow(String entry, int count);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter setter);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void beginInit();

    void endInit();
}
