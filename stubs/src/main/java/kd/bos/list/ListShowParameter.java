// Stand-in of the platform's show parameter of a list: the bill form it lists, its filter and
// how rows are picked.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * In this stub, billFormId, lookUp, multiSelect, the filter parameter and caption can be read
 * back, while showTitle, isolationOrg, showFilter and showQuickFilter are only stored, with no
 * getter.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showTitle = true;
    private boolean isolationOrg = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String caption;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Whether the list shows only the rows of the login org. */
    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
