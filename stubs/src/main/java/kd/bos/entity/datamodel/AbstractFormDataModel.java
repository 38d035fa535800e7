// Stand-in of the platform's data model base: between beginInit and endInit values are set
// without raising events.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void beginInit();

    public abstract void endInit();

    /** Adds a row a value line of the setter, its fields (id: the row's pk) set without events. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        beginInit();
        for (Object[] values : setter.getRows()) {
            int row = createNewEntryRow(entryKey);
            for (int i = 0; i < values.length; i++) {
                if ("id".equals(setter.getFields().get(i))) {
                    getEntryEntity(entryKey).get(row).set("id", values[i]);
                } else {
                    setValue(setter.getFields().get(i), values[i], row);
                }
            }
        }
        endInit();
    }
}
