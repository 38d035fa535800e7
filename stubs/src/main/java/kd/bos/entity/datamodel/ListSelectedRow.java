// Stand-in of the platform's selected list row: the record's pk, number and name.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String number;
    private final String name;
    private Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The pk of the entry row clicked in a list that shows entry rows. */
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }
}
