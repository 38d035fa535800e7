// Stand-in of the platform's filter grid: the columns it offers (the view records their field
// names), the entity they belong to and the condition it shows (the view records its rows as
// "field compareType value").
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.FormView;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();
    private String entityNumber;

    public FilterGrid(String key, FormView view) {
        super(key, view);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        view.record("filterColumns", getKey(), columns.stream().map(column -> column.get("fieldName"))
            .collect(Collectors.toList()));
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        view.record("filterRows", getKey(), condition.getFilterRow().stream()
            .map(row -> row.getFieldName() + " " + row.getCompareType() + " " + row.getValue()).collect(Collectors.toList()));
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public static class FilterGridState {

        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
