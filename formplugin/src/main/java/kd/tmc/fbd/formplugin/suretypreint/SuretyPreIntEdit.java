/*
 * Edit-form logic for a surety accrual bill that guards the calinterest operation, refreshes the
 * form after it, and resets results when the end date changes. calinterest is cancelled with a tip
 * when the bill number, the start date or the end date is empty. They are checked in that order,
 * so only the first missing field is reported. A new non-empty end date clears the entrys rows and
 * zeros the predicted and actual amounts. A change to the actual amount is copied into the
 * unwritten-off amount.
 */
package kd.tmc.fbd.formplugin.suretypreint;

import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 保证金预提单编辑插件
 */
public class SuretyPreIntEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("calinterest".equals(operateKey)) {
            // 计息操作先校验
            if (EmptyUtil.isEmpty(this.getModel().getValue("loanbillno"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个保证金单编号。", "SuretyPreIntEdit_01", "tmc-fbd-formplugin", new Object[0]));
                args.setCancel(true);
                // The return stops at the first failure. The last check needs none because nothing
                // follows it.
                return;
            }
            if (EmptyUtil.isEmpty(this.getModel().getValue("prestartdate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("预提开始日期不能为空。", "SuretyPreIntEdit_02", "tmc-fbd-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (EmptyUtil.isEmpty(this.getModel().getValue("prestenddate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("预提结束日期不能为空。", "SuretyPreIntEdit_03", "tmc-fbd-formplugin", new Object[0]));
                args.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // The whole form is redrawn only when calinterest succeeded. A failed calculation leaves
        // the view as it was.
        if ("calinterest".equals(operateKey) && opResult.isSuccess()) {
            this.getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "prestenddate":
                Date prestenddate = (Date) this.getModel().getValue("prestenddate");
                // Clearing the end date keeps the old rows, and only a real new date discards
                // results computed for the previous window.
                if (EmptyUtil.isNoEmpty(prestenddate)) {
                    this.getModel().deleteEntryData("entrys");
                    this.getModel().setValue("predictpreinstamt", 0);
                    this.getModel().setValue("actpreinstamt", 0);
                }
                break;
            case "actpreinstamt":
                // 未冲销金额同步为实际预提金额
                this.getModel().setValue("nowriteoffamt", e.getChangeSet()[0].getNewValue());
                break;
            default:
        }
    }
}
