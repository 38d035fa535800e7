// Stand-in of the platform's view of a list (host.FormView opens a list as one): its selected
// rows.
package kd.bos.mvc.list;

import host.FormView;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;

public class ListView extends FormView {

    public ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }
}
