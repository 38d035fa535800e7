/*
 * Runs the list of fund organization view records: it opens follow-up forms from toolbar actions
 * and reacts when those forms close, then refreshes the list control "billlistap". Deletion takes
 * two steps. beforeItemClick blocks deletion of enabled views, and when authorization rows exist
 * it cancels the built-in delete and asks for confirmation. confirmCallBack then deletes the
 * authorization rows and the views in one transaction. The authorization-append and
 * authorization-removal forms open only after their operation succeeds, and only when every
 * selected view has the "AUTH" scope. Their results come back through closedCallBack, which tells
 * the forms apart by the action id each one was opened with.
 */
package kd.tmc.fbd.formplugin.companysys;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbd.common.helper.CompanySysViewHelper;
import kd.tmc.fbp.common.enums.CompanySysAuthScopeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class CompanySysViewList extends AbstractTmcListPlugin {

    /**
     * Action id attached to the view edit form, so that closedCallBack can report that form's save
     * result.
     */
    private static final String ADDNEW = "addnew";
    /**
     * Toolbar item key of the delete button, which beforeItemClick intercepts.
     */
    private static final String BTN_DEL = "tbldel";
    ///重新分配
    private static final String KEY_AUTHAPPEND = "authappend";
    ///反分配
    private static final String KEY_DISAUTH = "disauth";

    /**
     * Form id of the authorization-removal list, also used as its close-callback action id.
     */
    private static final String COMPANY_VIEW_DIS_AUTH = "fbd_companysysviewdisauth";

    /**
     * Form id of the authorization-append dialog, also used as its close-callback action id.
     */
    private static final String COMPANY_VIEW_AUTH_APPEND = "fbd_companyviewauthappend";

    /**
     * Confirm-box callback id that links the delete confirmation to confirmCallBack.
     */
    private static final String CALL_BACK_DELETE_AUTH = "callBackDeleteAuth";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        FormShowParameter showParameter = e.getParameter().getShowParameter();
        // Only the view edit form gets the close callback; other forms opened from the list close
        // without a notification.
        if ("fbd_companysysviewsch".equals(showParameter.getFormId())) {
            showParameter.setCloseCallBack(new CloseCallBack(this,ADDNEW));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ADDNEW.equals(actionId)) {
            // The edit form returns a Boolean, and a null return (closed without saving) shows no
            // message at all.
            if (isReturnTrue(closedCallBackEvent)){
                this. getView().showSuccessNotification(ResManager.loadKDString("保存成功。","CompanySysViewList_0","tmc-fbd-formplugin", new Object[0]));
                billListRefresh();
            }else if (isReturnFalse(closedCallBackEvent)){
                this. getView().showErrorNotification(ResManager.loadKDString("保存失败。","CompanySysViewList_6","tmc-fbd-formplugin", new Object[0]));
            }
        } else if (COMPANY_VIEW_DIS_AUTH.equals(actionId)) {
            if (isReturnTrue(closedCallBackEvent)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("反分配成功。","CompanySysViewList_3","tmc-fbd-formplugin", new Object[0]));
                billListRefresh();
            }
        } else if (COMPANY_VIEW_AUTH_APPEND.equals(actionId)) {
            // The return data is an Object[] with the user id list at index 0 and the role id list
            // at index 1; closing without data does nothing.
            if (Objects.nonNull(closedCallBackEvent.getReturnData())) {
                Object[] data = (Object[]) closedCallBackEvent.getReturnData();
                List<Long> userIds = (List<Long>) data[0];
                List<String> roleIds = (List<String>) data[1];
                // The selection is read when the dialog closes, so the ids are whatever rows are
                // selected in the list at that moment.
                List<Long> selectedIdList = getSelectedIdList();
                CompanySysViewHelper.appendCompanySysViewAuth(selectedIdList, userIds, roleIds);
                CompanySysViewHelper.modifyCompanyView(selectedIdList, RequestContext.get().getCurrUserId());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","CompanySysViewList_0","tmc-fbd-formplugin", new Object[0]));
                billListRefresh();
            }
        }
    }

    /**
     * Null counts as neither true nor false, so a form closed without data triggers neither
     * branch; a non-Boolean value would throw ClassCastException.
     */
    private boolean isReturnTrue(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        return returnData != null && (Boolean) returnData;
    }

    private boolean isReturnFalse(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        return returnData != null && !(Boolean) returnData;
    }

    private void billListRefresh() {
        BillList billlist = this.getView().getControl("billlistap");
        billlist.refreshData();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if (BTN_DEL.equals(key)) {
            BillList billList = this.getControl("billlistap");
            // Collects the primary keys of the selected rows for the two existence checks below.
            List<Object> selectedIdList = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            // If any selected view is enabled ("enable" = "1"), the whole delete is refused before
            // authorization rows are considered.
            boolean hasEnable = TmcDataServiceHelper.exists("fbd_companysysviewsch",
                    new QFilter[]{new QFilter("id", "in", selectedIdList),
                            new QFilter("enable", "=", "1")});
            if (hasEnable) {
                getView().showTipNotification(ResManager.loadKDString("数据已经启用，不能删除。", "CompanySysViewList_11", "tmc-fbp-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;

            }
            //判断是否分配给用户，若有授权提示是否继续删除
            boolean exists = TmcDataServiceHelper.exists("fbd_companysysauth",
                    new QFilter[]{new QFilter("companysysview", "in", selectedIdList)});
            // When authorization rows exist, the built-in delete is cancelled and the deletion is
            // done in confirmCallBack instead; without such rows the normal delete proceeds.
            if (exists) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALL_BACK_DELETE_AUTH, this);
                this.getView().showConfirm(ResManager.loadKDString("该资金组织视图下存在授权记录，是否确认删除？", "CompanySysViewList_4", "tmc-fbp-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel, confirmCallBacks);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Follow-up forms open only after the operation itself reports success; a null or failed
        // result opens nothing.
        if (Objects.nonNull(e.getOperationResult()) && e.getOperationResult().isSuccess()) {
            String operateKey = e.getOperateKey();
            // Operation keys other than the two handled here are ignored.
            switch (operateKey) {
                case KEY_DISAUTH:
                    List<Long> selectedIdList = getSelectedIdList();
                    showDisAuthForm(selectedIdList);
                    break;
                case KEY_AUTHAPPEND:
                    selectedIdList = getSelectedIdList();
                    showAppendAuthForm(selectedIdList);
                    break;
            }
        }

    }

    /**
     * Stops on an empty selection, or when checkViewAuthScope has already shown its tip; otherwise
     * it opens a modal dialog whose result is handled in closedCallBack.
     */
    private void showAppendAuthForm(List<Long> selectedIdList) {
        if (CollectionUtils.isEmpty(selectedIdList)) {
            return;
        }
        if (checkViewAuthScope(selectedIdList)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(COMPANY_VIEW_AUTH_APPEND);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, COMPANY_VIEW_AUTH_APPEND));
        this.getView().showForm(showParameter);
    }

    private void showDisAuthForm(List<Long> selectedIdList) {
        if (CollectionUtils.isEmpty(selectedIdList)) {
            return;
        }
        if (checkViewAuthScope(selectedIdList)) {
            return;
        }
        // The list shows only authorization rows of the selected views whose "defaultuser" is "N",
        // so default-user rows are never offered for removal.
        QFilter selectFilter = new QFilter("companysysview", "in", selectedIdList);
        QFilter normalFilter = new QFilter("defaultuser", "=", "N");
        ListShowParameter listParameter = ShowFormHelper.createShowListForm(COMPANY_VIEW_DIS_AUTH, true);
        listParameter.setShowTitle(true);
        listParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(selectFilter, normalFilter), "companysysview"));
        listParameter.setCaption(ResManager.loadKDString("反分配","CompanySysViewList_2","tmc-fbd-formplugin", new Object[0]));
        listParameter.setCloseCallBack(new CloseCallBack(this, COMPANY_VIEW_DIS_AUTH));
        this.getView().showForm(listParameter);
    }

    /**
     * Returns true when at least one selected view has a scope other than AUTH, and the caller
     * must then stop. For example, if two views are selected, one AUTH and one not, the tip is
     * shown, true is returned and no form opens.
     */
    private boolean checkViewAuthScope(List<Long> selectedIdList) {
        //授权范围非“授权”，提示收回分配权限只有“授权”模式可点击
        boolean exists = TmcDataServiceHelper.exists("fbd_companysysviewsch",
                new QFilter[]{new QFilter("id", "in", selectedIdList),
                        new QFilter("scope", "!=", CompanySysAuthScopeEnum.AUTH.getValue())});
        if (exists) {
            getView().showTipNotification(ResManager.loadKDString("只有权限范围为“权限分配”的资金组织视图允许操作，请检查。", "CompanySysViewList_1", "tmc-fbd-formplugin", new Object[]{}));
        }
        return exists;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getCallBackId().equals(CALL_BACK_DELETE_AUTH)) {
            int result = e.getResult().getValue();
            // Deletion happens only when the message-box result equals Yes; any other result
            // leaves both the views and their authorization rows untouched.
            if (result == MessageBoxResult.Yes.getValue()) {
                List<Long> selectedIdList = getSelectedIdList();
                // Authorization rows are deleted before the delete operation runs, in one
                // transaction that a failed delete rolls back.
                OperationResult res;
                // A new transaction keeps the authorization-row delete and the view delete
                // together: if the view delete fails, the rollback also restores the authorization
                // rows.
                try (TXHandle txHandle = TX.requiresNew()) {
                    DeleteServiceHelper.delete("fbd_companysysauth", new QFilter[]{new QFilter("companysysview", "in", selectedIdList)});
                    res = TmcOperateServiceHelper.execOperate("delete", "fbd_companysysviewsch", selectedIdList.toArray(), OperateOption.create(), false);
                    if (!res.isSuccess()) {
                        txHandle.markRollback();
                    }
                }
                // The result is checked after the transaction handle has closed, so the message
                // reflects the committed or rolled-back outcome.
                if (res.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CompanySysViewList_5","tmc-fbd-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showErrorNotification(TmcOperateServiceHelper.decodeErrorMsg(res));
                }
            }
        }

    }
}
