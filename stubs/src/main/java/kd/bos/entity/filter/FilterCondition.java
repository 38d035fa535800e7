// Stand-in of the platform's filter condition: the rows a user set in a filter panel, as its
// JSON gives them ({"filterRow": [{"fieldName": ..., "compareType": ..., "value": ...}]}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
