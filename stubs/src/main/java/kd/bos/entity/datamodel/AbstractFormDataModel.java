// Stand-in of the platform's data model base: between beginInit and endInit values are set
// without raising events.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void beginInit();

    public abstract void endInit();

    /** Creates the rows with the values given, raising no events. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter rows);
}
