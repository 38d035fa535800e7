/*
 * Undoes the surety append audit when append bills are unaudited: the linked surety bill's amount,
 * appended amount and available amount drop by the append amount. The debt bills are written back
 * and the credit limit returned on audit is cancelled. process handles each append bill in turn,
 * loading and saving its surety bill inside the loop, and also stores the reduced surety amount in
 * the append bill's own amount field. beforeCommit recalculates the revenue plan of each append
 * bill's surety bill.
 */
package kd.tmc.fbd.business.oppservice.suretyappend;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.SuretyStatusEnum;
import kd.tmc.fbd.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyAppendUnAuditService extends AbstractTmcBizOppService {

    private static final String COMMA_CHAR = ",";
    private static final String PERIOD_CHAR = ".";
    /**
     * Entry fields are joined with PERIOD_CHAR into paths such as entry.suretyamount, and the
     * whole list is then joined with commas for loadSingle.
     */
    private static final String[] SURETY_BILL_PROP = new String[]{"amount","appendedamt","entry","amount","surplusamount",
            String.join(PERIOD_CHAR, new String[]{"entry","suretyamount"}),		//担保金额
            String.join(PERIOD_CHAR, new String[]{"entry","debtamt"}),		//业务单据金额
            String.join(PERIOD_CHAR, new String[]{"entry","debtbillno"}),		//业务单据编号
            String.join(PERIOD_CHAR, new String[]{"entry","debtbillid"}),		//业务单据ID
            String.join(PERIOD_CHAR, new String[]{"entry","credit"}),		//额度
            String.join(PERIOD_CHAR, new String[]{"entry","debttype"}),};

    @Override
    public List<String> getSelector() {
        // Besides the fields the audit service selects, debtamt and amount are added; amount is
        // the append bill field that process overwrites.
        List<String> selector = super.getSelector();
        selector.add("suretybill");
        selector.add("org");
        selector.add("currency");
        selector.add("appendamount");//追加金额
        selector.add("releasecreditamt");//追加释放敞口金额
        selector.add("entry");
        selector.add("entry.appendamt");//追加金额
        selector.add("entry.debtcurrency");
        selector.add("entry.credit");
        selector.add("suretystatus");
        selector.add("debttype");
        selector.add("debtbillid");
        selector.add("debtamt");
        selector.add("amount");//追加反写担保金额
        return selector;
    }

    public void process(DynamicObject[] appendEntities) throws KDException {

        for (DynamicObject appendBill : appendEntities){
            Object suretyBillId = appendBill.getDynamicObject("suretybill").getPkValue();
            DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillId, "fbd_suretybill", String.join(",", SURETY_BILL_PROP));
            // Mirror of the audit: amount 12000, appendedamt 2000 and surplusamount 6000 with
            // appendamount 2000 go back to 10000, 0 and 4000.
            suretyBill.set("amount", suretyBill.getBigDecimal("amount").subtract(appendBill.getBigDecimal("appendamount")));
            suretyBill.set("appendedamt", suretyBill.getBigDecimal("appendedamt").subtract(appendBill.getBigDecimal("appendamount")));

            // 反写业务单据
            List<DynamicObject> debtBillEntities = SuretyBillHelper.getWriteBackDebit("append",appendBill,false);
            // getWriteBackDebit is called with false here, against true on audit, and its debt
            // bills are saved before their totalsuretymoney is read.
            SaveServiceHelper.save(debtBillEntities.toArray(new DynamicObject[0]));
            // Keyed by debt bill ID; duplicate IDs make toMap throw IllegalStateException.
            Map<Long,BigDecimal> debitBillMap = debtBillEntities.stream().collect(Collectors.toMap(k -> k.getLong("id"), v ->  v.getBigDecimal("totalsuretymoney")));
            // 设置可用金额
            suretyBill.set("surplusamount", suretyBill.getBigDecimal("surplusamount").subtract(appendBill.getBigDecimal("appendamount")));
            // Letter-of-credit entries take the debt bill's totalsuretymoney after the write-back;
            // all other entries keep their suretyamount.
            DynamicObjectCollection entryCol = suretyBill.getDynamicObjectCollection("entry");
            // 反写担保金额
            for (DynamicObject entry : entryCol) {
                // 信用证
                if (DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(entry.getString("debttype")) && debitBillMap.containsKey(entry.getLong("debtbillid"))) {
                    entry.set("suretyamount", debitBillMap.get(entry.getLong("debtbillid")));
                }
            }

            // 追加驳回释放敞口金额
            releaseCreditLimit(appendBill);
            // 追加反写担保金额
            appendBill.set("amount", suretyBill.getBigDecimal("amount"));
            // By now the append bill's amount holds the reduced surety bill amount.
            // Saved at once, so that the next append bill of the same surety bill loads these amounts.
            SaveServiceHelper.save(new DynamicObject[]{suretyBill});
        }
    }

    /**
     * 追加驳回释放敞口金额
     * @param appendBill 追加单
     */
    private void releaseCreditLimit(DynamicObject appendBill) {
        // Uses the same filter and grouping as the audit service's releaseCreditLimit:
        // guaranteeing entries that have a releasecreditamt, with one load per debt type entity.
        Map<String, List<DynamicObject>> appendDebitBillMaps = appendBill.getDynamicObjectCollection("entry").stream().filter(o ->
                SuretyStatusEnum.GUARANTING.getValue().equals(o.getString("suretystatus")) &&
                        EmptyUtil.isNoEmpty(o.getBigDecimal("releasecreditamt"))).collect(
                Collectors.groupingBy(o -> o.getString("debttype"), Collectors.toList()));
        for (Map.Entry<String, List<DynamicObject>> entrySet : appendDebitBillMaps.entrySet()) {
            String debtType = entrySet.getKey();
            List<DynamicObject> appDebitEntry = entrySet.getValue();
            // Within one debt type each debtbillid may appear only once, or toMap throws
            // IllegalStateException.
            Map<Long, DynamicObject> appDebitMap = appDebitEntry.stream().collect(Collectors.toMap(k -> k.getLong("debtbillid"), v -> v));
            DynamicObject[] debtBills = TmcDataServiceHelper.load(ProductTypeEnum.getEnumByFormId(debtType).getEntity(), String.join(COMMA_CHAR,"id","billno"),
                    new QFilter("id", "in", appDebitMap.keySet()).toArray());
            for (DynamicObject debitBill : debtBills) {
                DynamicObject appDebit = appDebitMap.get(debitBill.getLong("id"));
                // A loaded bill with no matching entry is skipped, and a debtbillid whose bill
                // does not load gets no call.
                if (EmptyUtil.isEmpty(appDebit)){
                    continue;
                }
                DynamicObject credit = appDebit.getDynamicObject("credit");
                BigDecimal releaseAmt = appDebit.getBigDecimal("releasecreditamt");
                if (EmptyUtil.isEmpty(credit) || EmptyUtil.isEmpty(releaseAmt)){
                    continue;
                }
                // Unlike the audit call, this takes no date; it receives releaseAmt, the append
                // bill and its ID for each debt bill that has a credit and a releasecreditamt.
                CreditLimitServiceHelper.cancelReturnCreditLimit(appendBill, debitBill, false, releaseAmt, appendBill.getLong("id"));
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            // Recalculated once per append bill, passing operationVariable just as the audit
            // service does.
            Long suretyBillId = dataEntity.getDynamicObject("suretybill").getLong("id");
            // 重新计算收益计划
            RevenuePlanCalHelper.calRevenuePlan(suretyBillId, "fbd_suretybill", operationVariable);
        }
    }
}
