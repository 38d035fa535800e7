// Stand-in of the platform's filter of a list: the filters its rows must pass, a list of them
// and one of its own.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** The list's own filter, applied with the filters of getQFilters(). */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }
}
