/*
 * Opens a bill read-only in a new main tab of the given view; this is the drill-down used from
 * interest batch bills.
 */
package kd.tmc.fbd.common.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 计息批量单的联查
 */
public class IntBillBatchHelper {

    /** 在新页签中查看单据；没有单据（主键为空或 0）时不打开 */
    public static void showIntRevBillForm(Object pkId, String formId, IFormView view) {
        if (EmptyUtil.isEmpty(pkId)) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        // VIEW status keeps the opened bill read-only.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
