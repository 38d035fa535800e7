/*
 * Runs the submit checks in a fixed order: dates and the linked deposit bill first, then the
 * debt-entry append amounts, then each debt row's released credit and its match against the
 * deposit bill's entries. A later check runs only when the earlier one returns true, so a bill
 * with a date error gets no amount messages. Errors are added per bill, and the other bills in the
 * batch are still checked.
 */
package kd.tmc.fbd.business.validate.suretyappend;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金追加单 提交 验证器
 */
public class SuretyAppendSubmitValidator extends AbstractTmcBizOppValidator {

    private static final String PERIOD_CHAR = ".";
    private static final String COMMA_CHAR = ",";
    private static final String SYSTEM_TYPE = "tmc-fbd-business";

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intdate");
        selector.add("billno");
        selector.add("expiredate");
        selector.add("appendintdate");
        selector.add("suretybill");
        selector.add("entry");
        selector.add("entry.appendamt");
        selector.add("releasecreditamt");
        selector.add("appendamount");
        selector.add("appendflag");
        selector.add("debtbillno");
        selector.add("debtamt");
        selector.add("creditamount");
        selector.add("currency");
        selector.add("credit");
        return selector;
    }

    /**
     * Entry-level field paths on the deposit bill, joined with commas as the select list of the
     * deposit-bill query; the same paths are rebuilt as keys when reading its rows.
     */
    private final static String[] entry_prop = {String.join(PERIOD_CHAR, "entry", "debtbillno"), String.join(PERIOD_CHAR, "entry", "debtamt")};

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity append : dataEntity) {
            // validateAppendAmt returns false both when the total is too high and when appendflag
            // is set, and in either case the release check is skipped.
            if (this.validateAppendDate(append)) {
                if (!this.validateAppendAmt(append)) {
                    continue;
                }
                this.validateReleaseAmt(append);
            }
        }

    }

    /**
     * 校验追加金额
     */
    private boolean validateAppendAmt(ExtendedDataEntity append) {
        DynamicObject appendEntity = append.getDataEntity();
        if (appendEntity.getBoolean("appendflag")) {
            return false;
        }

        DynamicObjectCollection appendEntryCol = appendEntity.getDynamicObjectCollection("entry");
        for (int rowIdx = 0; rowIdx < appendEntryCol.size(); rowIdx++) {
            // Each empty row amount adds its own message with a one-based row number, so an empty
            // third row reports row 3, but it does not by itself stop the release check.
            if (EmptyUtil.isEmpty(appendEntryCol.get(rowIdx).getBigDecimal("appendamt"))) {
                this.addErrorMessage(append, ResManager.loadKDString("债务信息分录第%s行“追加金额”不能为空。", "SuretyAppendSubmitValidator_6", SYSTEM_TYPE, rowIdx+1));
            }
        }

        BigDecimal totalAppendAmt = appendEntryCol.stream().filter(f -> EmptyUtil.isNoEmpty(f.getBigDecimal("appendamt"))).map(e -> e.getBigDecimal("appendamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rows left empty above are excluded from the sum, and a total equal to appendamount
        // passes; only a larger total returns false.
        if(totalAppendAmt.compareTo(appendEntity.getBigDecimal("appendamount")) > 0){
            this.addErrorMessage(append, ResManager.loadKDString("债务信息分录追加金额合计必须小于等于该单据的追加金额。", "SuretyAppendSubmitValidator_0", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    private void validateReleaseAmt(ExtendedDataEntity append) {
        DynamicObject appendEntity = append.getDataEntity();
        DynamicObjectCollection debitEntries = appendEntity.getDynamicObjectCollection("entry");
        // With no debt rows there is nothing to compare, so the check ends before any query.
        if(EmptyUtil.isEmpty(debitEntries)) {
            return;
        }

        // Reads the debt number and debt amount of the linked deposit bill's entries; the link is
        // set here because validateAppendDate already failed bills without it.
        DynamicObjectCollection suretyEntries = QueryServiceHelper.query("fbd_suretybill",
                String.join(COMMA_CHAR, entry_prop),
                new QFilter[]{new QFilter("id", QCP.equals, appendEntity.getDynamicObject("suretybill").getPkValue())});
        if (EmptyUtil.isEmpty(suretyEntries)) {
            return;
        }

        for (DynamicObject debitEntry : debitEntries) {
            // Rows without a credit limit are passed over, since the credit-use lookup below needs
            // its key.
            if(EmptyUtil.isEmpty(debitEntry.getDynamicObject("credit"))) {
                continue;
            }
            String debitBillNo = debitEntry.getString("debtbillno");
            // Looks up the audited credit-use record tied to this row's credit limit and debt
            // number; a row with no such record is skipped and also escapes the deposit-entry
            // match below.
            QFilter qFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
            qFilter.and(new QFilter("creditlimit", QCP.equals, debitEntry.getDynamicObject("credit").getPkValue())).and(new QFilter("sourcebillno", QCP.equals, debitBillNo));
            DynamicObject creditUse = QueryServiceHelper.queryOne("cfm_credituse", "realamt", qFilter.toArray());
            if (EmptyUtil.isEmpty(creditUse)) {
                continue;
            }

            BigDecimal creditAmt = creditUse.getBigDecimal("realamt");
            BigDecimal releaseAmt = debitEntry.getBigDecimal("releasecreditamt");
            // The comparison runs only when both amounts are present: realamt 1000 with
            // releasecreditamt 1200 fails, while 1000 passes. The first failing row ends the
            // check, so later rows get no message.
            if (EmptyUtil.isNoEmpty(creditAmt) && EmptyUtil.isNoEmpty(releaseAmt) && releaseAmt.compareTo(creditAmt) > 0) {
                this.addErrorMessage(append, ResManager.loadKDString("单据：%s 释放授信金额必须小于等于该单据的授信占用金额。", "SuretyAppendSubmitValidator_4", SYSTEM_TYPE, debitBillNo));
                return;
            }

            // A deposit entry with the same debt number but a different debt amount fails, and so does
            // a debt number that no deposit entry has. Entries with matching amounts are passed over.
            boolean debtExists = false;
            for(DynamicObject suretyEntry : suretyEntries) {
                if(!debitBillNo.equals(suretyEntry.getString(String.join(PERIOD_CHAR, "entry", "debtbillno")))) {
                    continue;
                }
                debtExists = true;
                if(debitEntry.getBigDecimal("debtamt").compareTo(suretyEntry.getBigDecimal(String.join(PERIOD_CHAR, "entry", "debtamt"))) == 0) {
                    continue;
                }
                this.addErrorMessage(append, ResManager.loadKDString("单据：%s 信息不存在。", "SuretyAppendSubmitValidator_5", SYSTEM_TYPE, debitBillNo));
                return;
            }
            if (!debtExists) {
                this.addErrorMessage(append, ResManager.loadKDString("单据：%s 信息不存在。", "SuretyAppendSubmitValidator_5", SYSTEM_TYPE, debitBillNo));
                return;
            }
        }


    }

    /**
     * 校验日期
     */
    private boolean validateAppendDate(ExtendedDataEntity extendData) {
        DynamicObject appendEntity = extendData.getDataEntity();
        // Checks run in order and stop at the first failure, so each bill gets at most one date
        // message.
        String billNO = appendEntity.getString("billno");
        Date appendIntDate = appendEntity.getDate("appendintdate");

        // A missing deposit bill is reported first because validateReleaseAmt later reads its key
        // for the query.
        if (EmptyUtil.isEmpty((appendEntity.get("suretybill")))) {
            this.addErrorMessage(extendData, ResManager.loadKDString("单据：%s 请先选择“保证金存入单据”。", "SuretyAppendSubmitValidator_1", SYSTEM_TYPE, billNO));
            return false;
        }

        // Both bounds are the intdate and expiredate read from this bill itself. before and after
        // are strict, so an append date equal to either bound passes.
        if (appendIntDate.before(extendData.getDataEntity().getDate("intdate"))) {
            this.addErrorMessage(extendData, ResManager.loadKDString("单据：%s 追加起息日必须大于等于保证金存入单的起息日。", "SuretyAppendSubmitValidator_2", SYSTEM_TYPE, billNO));
            return false;
        }

        // With no expiry date, the upper bound is not checked.
        if (EmptyUtil.isNoEmpty(extendData.getDataEntity().getDate("expiredate"))
                && appendIntDate.after(extendData.getDataEntity().getDate("expiredate"))) {
            this.addErrorMessage(extendData, ResManager.loadKDString("单据：%s 追加日期必须小于等于保证金存入单的到期日。", "SuretyAppendSubmitValidator_3", SYSTEM_TYPE, billNO));
            return false;
        }

        return true;
    }

}
