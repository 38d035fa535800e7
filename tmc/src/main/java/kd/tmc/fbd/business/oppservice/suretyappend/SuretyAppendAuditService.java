/*
 * On audit of surety append bills, raises the linked surety bill's amount, appended amount and
 * available amount by each append amount and writes the append to the debt bills. process handles
 * each append bill in turn: it loads the surety bill and saves the debt bills returned by
 * SuretyBillHelper. It then copies each letter-of-credit debt bill's totalsuretymoney into the
 * matching surety entry, returns credit limit for guaranteeing entries and saves the surety bill.
 * beforeCommit recalculates the revenue plan of each append bill's surety bill. getSelector lists
 * the append bill fields these steps read.
 */
package kd.tmc.fbd.business.oppservice.suretyappend;

import java.math.BigDecimal;
import java.util.Date;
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

public class SuretyAppendAuditService extends AbstractTmcBizOppService {

    private static final String COMMA_CHAR = ",";
    private static final String PERIOD_CHAR = ",";
    /**
     * Surety bill fields that process loads and updates: the three amount totals and the entry
     * data.
     */
    private static final String[] SURETY_BILL_PROP = new String[]{"amount","appendedamt","entry","surplusamount",
            String.join(COMMA_CHAR, new String[]{"entry","suretyamount"}),		//担保金额
            String.join(COMMA_CHAR, new String[]{"entry","debtamt"}),		//业务单据金额
            String.join(COMMA_CHAR, new String[]{"entry","debtbillno"}),		//业务单据编号
            String.join(COMMA_CHAR, new String[]{"entry","debtbillid"}),		//业务单据ID
            String.join(COMMA_CHAR, new String[]{"entry","credit"}),		//额度
            String.join(COMMA_CHAR, new String[]{"entry","debttype"}),};

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list with the append bill header and entry fields read in
        // process and releaseCreditLimit, such as suretystatus, debttype, debtbillid and
        // releasecreditamt on each entry.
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
        return selector;
    }

    public void process(DynamicObject[] appendEntities) throws KDException {

        for (DynamicObject appendBill : appendEntities){
            Object suretyBillId = appendBill.getDynamicObject("suretybill").getPkValue();
            DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillId, "fbd_suretybill", String.join(",", SURETY_BILL_PROP));
            // All three totals rise by appendamount; e.g. amount 10000, appendedamt 0 and
            // surplusamount 4000 with appendamount 2000 become 12000, 2000 and 6000.
            suretyBill.set("amount", suretyBill.getBigDecimal("amount").add(appendBill.getBigDecimal("appendamount")));
            suretyBill.set("appendedamt", suretyBill.getBigDecimal("appendedamt").add(appendBill.getBigDecimal("appendamount")));

            // 追加反写业务单据
            List<DynamicObject> debtBillEntities = SuretyBillHelper.getWriteBackDebit("append",appendBill,true);
            // The debt bills from getWriteBackDebit are saved before their totalsuretymoney is
            // copied into the surety entries below.
            SaveServiceHelper.save(debtBillEntities.toArray(new DynamicObject[0]));
            // Keyed by debt bill ID; two returned bills with the same ID make toMap throw
            // IllegalStateException.
            Map<Long,BigDecimal> debitBillMap = debtBillEntities.stream().collect(Collectors.toMap(k -> k.getLong("id"), v ->  v.getBigDecimal("totalsuretymoney")));

            // 设置可用金额
            suretyBill.set("surplusamount", suretyBill.getBigDecimal("surplusamount").add(appendBill.getBigDecimal("appendamount")));
            // Only letter-of-credit entries whose debt bill was returned get a new suretyamount;
            // all other entries keep theirs.
            DynamicObjectCollection entryCol = suretyBill.getDynamicObjectCollection("entry");
            // 反写担保金额
            for (DynamicObject entry : entryCol) {
                // 信用证
                if (DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(entry.getString("debttype")) && debitBillMap.containsKey(entry.getLong("debtbillid"))) {
                    entry.set("suretyamount", debitBillMap.get(entry.getLong("debtbillid")));
                }
            }
            // 追加释放敞口金额
            releaseCreditLimit(appendBill);
            // Saved at once, so that the next append bill of the same surety bill loads these amounts.
            SaveServiceHelper.save(new DynamicObject[]{suretyBill});
        }
    }

    /**
     * 释放敞口金额
     * @param appendBill 追加单
     */
    private void releaseCreditLimit(DynamicObject appendBill) {
        // Only entries that are still guaranteeing and have a releasecreditamt are taken, grouped
        // by debt type so that each type's bills load from their own entity in one query.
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
            DynamicObject[] debtBills = TmcDataServiceHelper.load(ProductTypeEnum.getEnumByFormId(debtType).getEntity(), String.join(COMMA_CHAR, "id","billno"),
                    new QFilter("id", "in", appDebitMap.keySet()).toArray());
            for (DynamicObject debitBill : debtBills) {
                DynamicObject appDebit = appDebitMap.get(debitBill.getLong("id"));
                // A loaded bill with no matching entry is skipped, and a debtbillid whose bill
                // does not load gets no call at all.
                if (EmptyUtil.isEmpty(appDebit)){
                    continue;
                }
                DynamicObject credit = appDebit.getDynamicObject("credit");
                BigDecimal releaseAmt = appDebit.getBigDecimal("releasecreditamt");
                if (EmptyUtil.isEmpty(credit) || EmptyUtil.isEmpty(releaseAmt)){
                    continue;
                }
                // Called once for each remaining debt bill, with its releaseAmt, the append bill
                // and its ID, and the current time.
                CreditLimitServiceHelper.returnCreditLimit(appendBill, debitBill, false, releaseAmt, appendBill.getLong("id"), false, new Date());
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            // Runs once per append bill, so a surety bill behind several append bills in one
            // operation is recalculated once for each of them.
            Long suretyBillId = dataEntity.getDynamicObject("suretybill").getLong("id");
            // 计算收益计划
            RevenuePlanCalHelper.calRevenuePlan(suretyBillId, "fbd_suretybill", operationVariable);
        }
    }
}
