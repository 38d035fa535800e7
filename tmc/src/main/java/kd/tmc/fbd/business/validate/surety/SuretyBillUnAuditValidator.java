/*
 * Decides whether a surety bill may be unaudited, adding a message for each blocking reason
 * instead of throwing. It looks up downstream bills through BFTrackerServiceHelper and drops
 * payment and schedule bills that are all in an ignored status. It then checks for
 * fbd_surety_append records pointing at the bill. Finally it checks the status of each letter of
 * credit linked in the debt rows.
 */
package kd.tmc.fbd.business.validate.surety;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyBillUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("suretybill");
        //保证金存入金额明细
        selector.add("entry");
        selector.add("entry.debttype");
        selector.add("entry.debtbillid");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            // 如果保证金存入单存在下游单据，不允许进行反审核
            DynamicObject suretyBill = extendData.getDataEntity();
            // The result maps each downstream entity name to the ids of its bills that link to
            // this bill.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(suretyBill.getDataEntityType().getName(), new Long[]{suretyBill.getLong("id")});
            // Must run before the size check, because it removes keys from the same map in place.
            this.handleTargetBills(targetBills);
            // Any key left after filtering, of any entity type, blocks the unaudit.
            if (null != targetBills && targetBills.size() > 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("存在下游单据不能反审核。", "SuretyBillUnAuditValidator_0", "tmc-fbd-business", new Object[0]));
            }
            // 存在追加单据则不允许反审核
            if (QueryServiceHelper.exists("fbd_surety_append", new QFilter[]{new QFilter("suretybill", "=", suretyBill.getLong("id"))})) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("存在下游追加单据不能反审核。", "SuretyBillUnAuditValidator_1", "tmc-fbd-business", new Object[0]));
            }
            //保证金存入金额明细,关联的信用证状态为已撤证时不允许反审核
            DynamicObjectCollection suretyEntry = suretyBill.getDynamicObjectCollection("entry");
            for (DynamicObject suretyDo : suretyEntry) {
                if (!DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(suretyDo.getString("debttype"))) {
                    //只校验信用证
                    continue;
                }
                // Looks up only the creditstatus of the linked bill, using the letter-of-credit
                // type value as the entity name to query.
                QFilter debtBillFilter = new QFilter("id", "=", suretyDo.getLong("debtbillid"));
                DynamicObject letterCreditDo = QueryServiceHelper.queryOne(DebtBillTypeEnum.LC_LETTERCREDIT.getValue(), "creditstatus", debtBillFilter.toArray());
                if (EmptyUtil.isNoEmpty(letterCreditDo) && "done_repeal".equals(letterCreditDo.getString("creditstatus"))) {
                    this.addErrorMessage(extendData,
                            ResManager.loadKDString("该笔保证金关联的信用证状态为已撤证，不允许反审核。", "SuretyBillUnAuditValidator_2", "tmc-fbd-business", new Object[0]));
                    // Stops after the first repealed letter of credit, so the bill gets this
                    // message only once.
                    break;
                }
            }
        }
    }

    /**
     * Edits the given map in place and returns nothing. Keys for other entity types are left
     * untouched.
     */
    private void handleTargetBills(Map<String, HashSet<Long>> targetBills) {
        //付款单均为G状态时不视为下游单据
        HashSet<Long> casSet = targetBills.get("cas_paybill");
        if (EmptyUtil.isNoEmpty(casSet)) {
            // The exists query looks for a payment bill that is not in status G. If none is found,
            // every linked payment bill is G and the key is dropped. For example, ids {1,2} both
            // in G are removed, while {1,2} with 2 in another status stay and block the unaudit.
            if (!QueryServiceHelper.exists("cas_paybill",
                    new QFilter[]{new QFilter("id", "in", casSet).and("billstatus", "!=", "G")})) {
                targetBills.remove("cas_paybill");
            }
        }
        //排程单均为yetchargeback状态时不视为下游单据
        HashSet<Long> psdSet = targetBills.get("psd_schedulebill");
        if (EmptyUtil.isNoEmpty(psdSet)) {
            // The same rule applies to schedule bills: the key is kept if at least one is not
            // yetchargeback.
            if (!QueryServiceHelper.exists("psd_schedulebill",
                    new QFilter[]{new QFilter("id", "in", psdSet).and("schedulstatus", "!=", "yetchargeback")})) {
                targetBills.remove("psd_schedulebill");
            }
        }
    }
}
