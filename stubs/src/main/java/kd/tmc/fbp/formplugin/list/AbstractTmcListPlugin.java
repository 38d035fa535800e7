// Stand-in of the foundation library's list plug-in base: the selected rows, the entity listed,
// and the extra filters of a common filter column's pick list.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The pks of the list's selected rows. */
    protected List<Long> getSelectedIdList() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).distinct()
            .collect(Collectors.toList());
    }

    /** The pk of the first selected row; null when none is selected. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    protected String getDataEntityName() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    /** Extra filters of the pick list of a common filter column; none by default. */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return new ArrayList<>();
    }
}
