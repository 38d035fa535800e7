// Stand-in of the platform's entry row of a row event: its index.
package kd.bos.entity.datamodel;

public class RowDataEntity {

    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
