// Stand-in of the foundation library's interest batch form: opened with a navigation result
// (custom parameter navparam) it loads the interest rows; addentryloans opens the navigation
// dialog for more bills (those on the form left out, custom parameter loanIds) and adds the
// rows of the interest it returns.
package kd.tmc.fbp.formplugin.list.preint;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;

public abstract class AbstractTmcIntBillBatchEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    private static final String ADD_ENTRY = "addentryloans";

    protected abstract TmcIntBillListParam getIntBillListParam();

    protected abstract void loadIntDetail();

    protected abstract void addNewEntry(String calcIntResultStr);

    protected abstract String getEntityName();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getView().getFormShowParameter().getCustomParam("navparam") != null) {
            loadIntDetail();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (ADD_ENTRY.equals(((FormOperate) args.getSource()).getOperateKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(getIntBillListParam().getNavAddNewFormId());
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("loanIds", getModel().getEntryEntity("entry").stream()
                .map(row -> row.getLong("loanbillid")).collect(Collectors.toList()));
            parameter.setCloseCallBack(new CloseCallBack(this, ADD_ENTRY));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (ADD_ENTRY.equals(evt.getActionId()) && evt.getReturnData() != null) {
            Map<?, ?> navigation = SerializationUtils.fromJsonString(evt.getReturnData().toString(), Map.class);
            addNewEntry((String) navigation.get("calcIntResult"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
