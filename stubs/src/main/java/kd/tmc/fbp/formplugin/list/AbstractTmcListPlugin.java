// Stand-in of the foundation library's list plug-in base.
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The pks of the list's selected rows. */
    protected List<Long> getSelectedIdList() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).distinct()
            .collect(Collectors.toList());
    }
}
