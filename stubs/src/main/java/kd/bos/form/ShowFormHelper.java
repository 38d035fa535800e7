// Stand-in of the platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The list of the form's records, single or multi-select. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
