/*
 * Edit-form behaviour for a surety append bill. Clicking the surety bill number runs the drawsurty
 * operation, and the two entry grids get hyperlinks that open source bills read-only. After data
 * binding and on edits, the handlers keep the append flag, the per-row append and release-credit
 * amounts and their must-input state in step. A change of append amount is converted into the
 * row's credit currency. A change of interest start date is checked against the selected surety
 * deposit bill. All checks only show tip notifications and never reject the entered value.
 */
package kd.tmc.fbd.formplugin.surety;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.tmc.fbd.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyAppendBillEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TextEdit suretyBillNo = this.getControl("suretybillno");
        suretyBillNo.addClickListener(this);

        // Both entry grids are null-checked, so a layout that lacks either grid still registers
        // the other listeners.
        EntryGrid entry = this.getControl("entry");
        if(entry != null)
            entry.addHyperClickListener(this);
        EntryGrid entryCredit = this.getControl("entry_credit");
        if (entryCredit != null) {
            entryCredit.addHyperClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the suretybillno control acts on a click; any other clicked control falls to the
        // empty default branch.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "suretybillno":
                this.getView().invokeOperation("drawsurty", OperateOption.create());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SuretyHelper.showEntry(this.getView(), this.getModel());
        // 来源于债务减免，禁用设定
        this.getView().setEnable(Boolean.valueOf(!(Boolean) this.getModel().getValue("isfromdebt")), "appendflag");
        // This runs after the enable state is set, so a freshly loaded bill gets row locking and
        // must-input rules that match its stored append flag, not just the flag's later edits.
        appendFlagChgEvt();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "appendamt":
                // Only the first change in the set is used; its new value and row index feed the
                // conversion that fills the same row's releasecreditamt.
                releaseAmtChgEvt((BigDecimal) e.getChangeSet()[0].getNewValue(), e.getChangeSet()[0].getRowIndex());
                break;
            case "appendflag":
                appendFlagChgEvt();
                break;
            case "appendintdate":
                Date appendIntDate = (Date) this.getModel().getValue("appendintdate");
                DynamicObject suretyBill = (DynamicObject) this.getModel().getValue("suretybill");
                // The surety bill is checked first, so even clearing the date shows the tip when
                // no deposit bill is chosen; return leaves the handler at once.
                if (EmptyUtil.isEmpty(this.getModel().getValue("suretybill"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“保证金存入单据”。", "SuretyAppendBillEdit_2", "tmc-fbd-formplugin", new Object[0]));
                    return;
                }
                // 起息日被清空时无需校验
                if (appendIntDate == null) {
                    break;
                }
                // For example, if the deposit bill starts interest on the 10th and the append date
                // is the 9th, the tip appears; the same day passes because before() is strict.
                if (appendIntDate.before(suretyBill.getDate("intdate"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("追加起息日必须大于等于保证金存入单的起息日。", "SuretyAppendBillEdit_3", "tmc-fbd-formplugin", new Object[0]));
                    return;
                }
                // The expiry check applies only when the deposit bill has an expiredate; an append
                // date equal to it passes because after() is strict.
                if (EmptyUtil.isNoEmpty(suretyBill.getDate("expiredate")) && appendIntDate.after(suretyBill.getDate("expiredate"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("追加日期必须小于等于保证金存入单的到期日。", "SuretyAppendBillEdit_4", "tmc-fbd-formplugin", new Object[0]));
                    return;
                }
            default:
                break;
        }
    }
    /**
     * 将追加金额折算为授信币种金额，回写到释放授信金额
     * @param appendAmt
     * @param rowIdx
     */
    private void releaseAmtChgEvt(BigDecimal appendAmt, int rowIdx) {
        // The credit currency is read from the edited row, while the source currency and org come
        // from the bill header; the converted amount is written back to that row through
        // TmcViewInputHelper.
        DynamicObject creditCurrency = (DynamicObject) this.getModel().getValue("creditcurrency", rowIdx);
        DynamicObject appendOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"releasecreditamt", exchangeAmt(currency, creditCurrency, appendOrg, appendAmt), rowIdx);
    }

    /**
     * A null flag counts as false. When the flag is true, every entry row has appendamt and
     * releasecreditamt cleared and disabled, and neither field is must-input. When it is false,
     * the fields are enabled and required. For example, with three rows and the flag true, all
     * three rows are emptied and locked.
     */
    private void appendFlagChgEvt() {
        Boolean appendFlag = (Boolean) this.getModel().getValue("appendflag");
        appendFlag = appendFlag == null ? Boolean.FALSE : appendFlag;
        for (int rowIdx = 0; rowIdx < this.getModel().getEntryRowCount("entry"); rowIdx++) {
            if (appendFlag) {
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), rowIdx, new String[]{"appendamt", "releasecreditamt"});
            }
            this.getView().setEnable(Boolean.valueOf(!appendFlag), rowIdx, new String[]{"appendamt", "releasecreditamt"});
        }
        TmcViewInputHelper.registerMustInput(this.getView(), !appendFlag, new String[]{"appendamt", "releasecreditamt", });
    }

    /**
     * 获取两个币种之间的转换金额
     * @param sourceCurrency
     * @param targetCurrency
     * @param org
     * @param debitAmt
     * @return
     */
    private BigDecimal exchangeAmt(DynamicObject sourceCurrency,DynamicObject targetCurrency,DynamicObject org,BigDecimal debitAmt){
        // If either currency is missing the result is zero. If both ids match, the amount is
        // returned unchanged. Otherwise it is multiplied by the source-to-target rate for the org
        // on the current date. For example, 100 at a rate of 0.14 gives 14.00. No scale or
        // rounding is applied to the product.
        if(!EmptyUtil.isEmpty(sourceCurrency) && !EmptyUtil.isEmpty(targetCurrency)){
            if ((targetCurrency.getLong("id") != sourceCurrency.getLong("id"))) {
                BigDecimal debit2AppendExchangeRate = TmcBusinessBaseHelper.getExchangeRateNew(
                        sourceCurrency.getLong("id"), targetCurrency.getLong("id"),
                        org.getLong("id"), DateUtils.getCurrentDate());
                return debitAmt.multiply(debit2AppendExchangeRate);
            }else{
                return debitAmt;
            }
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "debtbillno":// 债务单据
                int rowIndex = evt.getRowIndex();
                // A row index of -1 means the click hit no row, so nothing opens.
                if (rowIndex > -1) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("entry", rowIndex);
                    // The row supplies both the bill id and the form id (debttype), so each row
                    // can open a different bill type; an empty id shows a not-found tip instead of
                    // a form.
                    Long srcBillId = entry.getLong("debtbillid");
                    if (EmptyUtil.isNoEmpty(srcBillId)) {
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.setFormId(entry.getString("debttype"));
                        parameter.setPkId(srcBillId);
                        parameter.setStatus(OperationStatus.VIEW);
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(parameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "SuretyAppendBillEdit_0", "tmc-fbd-formplugin", new Object[0]));
                    }
                }
                break;
            case "creditbillid":// 信用额度单
                // The credit entry is handled in openCreditLayout; execution then falls into the
                // empty default branch, which does nothing.
                this.openCreditLayout(evt);
            default:
                break;
        }
    }

    /**
     * 打开信用额度单
     *
     * @param evt
     */
    private void openCreditLayout(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        if (rowIndex > -1) {
            DynamicObject creditEntry = this.getModel().getEntryRowEntity("entry_credit", rowIndex);
            // The bill id is read from the referenced creditbillid object, not from a plain id
            // field; an empty reference gives no id.
            DynamicObject creditBill = creditEntry.getDynamicObject("creditbillid");
            Long srcBillId = creditBill == null ? null : creditBill.getLong("id");
            if (EmptyUtil.isNoEmpty(srcBillId)) {
                BillShowParameter parameter = new BillShowParameter();
                // Unlike the debt link, the form id here is fixed, so every credit row opens the
                // same bill type read-only in a new main tab.
                parameter.setFormId("cfm_creditlimit");
                parameter.setPkId(srcBillId);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "SuretyAppendBillEdit_5", "tmc-fbd-formplugin", new Object[0]));
            }
        }
    }
}
