/*
 * Follows a successful "change" operation on a management property record. It finds the newest
 * change bill created from this record, and if that bill has no entry rows it deletes it and tells
 * the user. Otherwise it marks the stored record as changing, opens the change bill for editing in
 * a new tab and closes this view. The ischanging flag set here is what CompanyManagePropEdit
 * checks before allowing another change.
 */
package kd.tmc.fbd.formplugin.companyprop;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 资金组织管理属性填报变更单
 */
public class CompanyManagePropFillChgEdit extends AbstractFormPlugin {


    /**
     * 操作单据后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            if ("change".equals(operateKey)) {
                // 查询本单据最新生成的变更单
                Long pk = (Long) this.getModel().getDataEntity().getPkValue();
                // The source key is stored as text, so the primary key is converted to a string
                // for the match.
                QFilter filter = new QFilter("srcbillpk", "=", pk.toString());
                filter.and("srcbilltype", "=", "fbd_company_manageprop");
                // Sorting by creation time descending with a limit of 1 picks the bill just
                // produced by this operation, not an older one from the same source.
                DynamicObjectCollection fillChgBills = QueryServiceHelper.query("fbd_company_chg", "id", new QFilter[]{filter}, "createtime desc", 1);
                if (EmptyUtil.isEmpty(fillChgBills)) {
                    return;
                }
                DynamicObject fillChgBill = fillChgBills.get(0);
                long fillChgId = fillChgBill.getLong("id");
                DynamicObject fillChgNew = TmcDataServiceHelper.loadSingle(fillChgId, "fbd_company_chg");
                DynamicObjectCollection entryentity = fillChgNew.getDynamicObjectCollection("entryentity");
                // 没有修改项，删除生成的变更单，不做其他操作
                if (entryentity.isEmpty()) {
                    DeleteServiceHelper.delete("fbd_company_chg", new QFilter[]{new QFilter("id", "=", fillChgId)});
                    this.getView().showTipNotification(ResManager.loadKDString("没有修改项，无法生成变更单。", "CompanyManagePropFillChgEdit_1", "tmc-fbd-formplugin", new Object[0]));
                    return;
                }

                this.updateArchivesBill(pk);
                // 打开新的变更单页面
                this.openChgPage(fillChgId);
                // Clearing the changed flag lets the view close without treating the form as
                // holding unsaved edits.
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    /**
     * 将资金组织管理属性更新为变更中
     */
    private void updateArchivesBill(long pk) {
        // The full record is reloaded from storage and saved with ischanging set, rather than
        // changing the form's own data.
        DynamicObject companyManageProp = TmcDataServiceHelper.loadSingle(pk, "fbd_company_manageprop");
        companyManageProp.set("ischanging", true);
        SaveServiceHelper.update(companyManageProp);
    }

    private void openChgPage(long fillChgId) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("fbd_company_chg");
        bsp.setPkId(fillChgId);
        // The bill opens in edit mode in a new main tab, so the user can keep working on it after
        // this view closes.
        bsp.setBillStatus(BillOperationStatus.EDIT);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(bsp);
    }
}
