// Stand-in of the platform's form data model: the record a form shows, with its entry rows
// (host.FormModel implements it).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    /** Deletes every row of the entry. */
    void deleteEntryData(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** Until endInit, values are set without raising propertyChanged. */
    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
