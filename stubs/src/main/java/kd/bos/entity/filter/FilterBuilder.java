// Stand-in of the platform's filter builder: a QFilter from a filter condition, its rows joined
// with and. A condition without rows lets every record pass.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreInvalid) {
        qFilter = new QFilter("id", "is not null", null);
        for (SimpleFilterRow row : condition.getFilterRow()) {
            qFilter.and(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
