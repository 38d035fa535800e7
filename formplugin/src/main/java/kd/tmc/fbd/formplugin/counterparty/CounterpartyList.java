/*
 * Extends the counterparty list with two behaviours. The "showform" operation opens the import
 * form as a modal window. The "copy" operation is cancelled unless exactly one record is selected
 * and that record was not imported. When the import form closes, the objects it returns are saved
 * in one "save" operation on the list's bill form, and the view is refreshed on success or shows
 * the operation's message on failure. getSelectedId is shared by the copy check and any subclass,
 * since it is protected.
 */
package kd.tmc.fbd.formplugin.counterparty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CounterpartyList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //自定义按钮"导入交易对手"事件
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            // Other operation keys pass through unchanged.
            switch (op.getOperateKey()) {
                case "showform":
                    showFormOperate();
                    break;
                case "copy":
                    checkCanCopy(args);
                    break;
                default:
                    break;
            }
        }
    }

    //打开导入界面
    private void showFormOperate() {
        String formId = "tbd_counterparty_imp";

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The form id doubles as the callback action id, and closedCallBack matches on that id to
        // find the import result.
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        getView().showForm(showParameter);
    }

    /**
     * Copy is cancelled when zero records or more than one record are selected; getSelectedId has
     * already shown the notice in those cases. It is also cancelled when the selected record's
     * "source" is "import".
     */
    private void checkCanCopy(BeforeDoOperationEventArgs args) {
        Long selPkID = getSelectedId();
        if (selPkID == null) {
            args.setCancel(true);
            return;
        }
        // Only the "source" property is loaded, which is all the check needs.
        DynamicObject counterParty = BusinessDataServiceHelper.loadSingleFromCache(selPkID,
                "tbd_counterparty", "source");
        if ("import".equals(counterParty.getString("source"))) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("来源为导入的数据不允许复制操作。",
                    "CounterpartyList_1", "tmc-fbd-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        if (StringUtils.equals(action, "tbd_counterparty_imp")) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> lst = (List<DynamicObject>) event.getReturnData();
            // A null or empty return, such as when the import window is closed without confirming,
            // saves nothing.
            if (lst != null && lst.size() > 0) {
                OperateOption option = OperateOption.create();
                // The entity to save is the bill form behind this list, so the operation targets
                // the list's own entity.
                String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();

                DynamicObject[] dataEntities = new DynamicObject[lst.size()];
                for (int i = 0; i < lst.size(); i++) {
                    dataEntities[i] = lst.get(i);
                }
                if (EmptyUtil.isNoEmpty(dataEntities)) {
                    // All returned objects are saved in one operation, so one result reports
                    // success or failure for the whole import.
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("save",
                            entityName, dataEntities, option);
                    if (operationResult.isSuccess()) {
                        this.getView().updateView();
                        this.getView().showSuccessNotification(ResManager.loadKDString("导入交易对手成功。",
                                "CounterpartyList_0", "tmc-fbd-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(operationResult.getMessage());
                    }
                }
            }
        }
    }

    protected Long getSelectedId() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CounterpartyList_2", "tmc-fbd-formplugin", new Object[0]));
            return null;
        }
        // Selected rows are counted by distinct primary key, so several rows of the same record
        // count as one. For example, two rows sharing key 100 give a set of size 1 and return 100.
        Set<Long> idSet = new HashSet<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            idSet.add((Long) selectedRows.get(i).getPrimaryKeyValue());
        }
        if (idSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。", "CounterpartyList_3", "tmc-fbd-formplugin", new Object[0]));
            return null;
        } else {
            // Every selected row has the same key at this point, so the first row's key is
            // returned.
            return (Long) selectedRows.get(0).getPrimaryKeyValue();
        }
    }
}
