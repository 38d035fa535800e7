/*
 * Conversion plugin that completes pay bills generated from surety release bills. After field
 * mapping, each target pay bill whose source type is an arrival bill gets a fixed settlement type.
 * fillData then reads the release bill and its surety bill, rejects a currency mismatch and fills
 * the payee details. Where the payee details come from depends on the release bill's repayment
 * bill type. When the surety bill's account is frozen, the payer bank account is also set to the
 * surety bill's finaccount.
 */
package kd.tmc.fbd.formplugin.release;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyReleaseBill2PayBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // 源单为到单时，结算方式取编号为JSFS08的可用结算方式
            String sourceBillType = payBill.getString("sourcebilltype");
            // The settlement type is replaced only if an enabled record with that number is found;
            // otherwise the mapped value stays.
            if ("lc_arrival".equals(sourceBillType)){
                QFilter qFilter = new QFilter("number","=","JSFS08");
                qFilter.and("enable","=","1");
                DynamicObject settleMentType = TmcDataServiceHelper.loadSingleFromCache("bd_settlementtype", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(settleMentType)){
                    payBill.set("settletype",settleMentType);
                }
            }
            fillData(e, dataEntity, payBill);
        }
    }

    /**
     * 填充付款单收款方信息
     */
    private void fillData(AfterFieldMappingEventArgs e, ExtendedDataEntity dataEntity, DynamicObject payBill) {
        // Only the first source row is used to find the release bill, so each pay bill is treated
        // as coming from one release bill.
        List<DynamicObject> srcRows = (List)dataEntity.getValue("ConvertSource");
        Object srcId = ((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRows.get(0));
        DynamicObject release = QueryServiceHelper.queryOne("fbd_suretyreleasebill",String.join(",", new String[]{
                        "repaybillid", "repaybilltype","suretybill","currency"}),
                new QFilter[]{new QFilter("id", "=", srcId)});
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill",String.join(",", new String[]{
                "finaccount","isfinaccountfrozen","settleaccount"}),new QFilter[]{new QFilter("id","=",release.getLong("suretybill"))});
        // Currency ids are compared, and a mismatch aborts the whole conversion with a business
        // exception instead of producing a pay bill.
        if (release.getLong("currency") != payBill.getDynamicObject("currency").getLong("id")){
            throw new KDBizException(ResManager.loadKDString("付款单币种不等于保证金币种，操作失败。", "SuretyReleaseBill2PayBillConvertPlugin_0",
                            "tmc-fbd-formplugin", new Object[0]));
        }

        // If the account is not frozen, the payee is filled only when the surety bill has a
        // settlement account. If it is frozen, the payer bank account comes from finaccount and
        // the payee is always filled.
        if (!suretyBill.getBoolean("isfinaccountfrozen")){
            if (EmptyUtil.isNoEmpty(suretyBill.getDynamicObject("settleaccount"))) {
                fillPayeeInfo(payBill, release);
            }
        } else {
            payBill.set("payeracctbank", suretyBill.getDynamicObject("finaccount"));
            fillPayeeInfo(payBill, release);
        }
    }

    private void fillPayeeInfo(DynamicObject payBill, DynamicObject release) {
        String repayBillType = release.getString("repaybilltype");
        switch (repayBillType){
            case "lc_arrival" :
                dealLcArrivalBill(payBill, release);
                break;
            case "cfm_repaymentbill" :
                // For repayment bills, the payee fields keep their mapped values.
                break;
            // Any other type is treated as a payable bill, and repaybillid is used as its id.
            default:
                dealCdmPayableBill(payBill, release);
        }
    }

    /**
     * 设置应付票据收款人相关信息
     * @param payBill 付款单
     * @param release 保证金解付单
     */
    private static void dealCdmPayableBill(DynamicObject payBill, DynamicObject release) {
        DynamicObject cdmPayableBill = QueryServiceHelper.queryOne("cdm_payablebill", "receiveraccount," +
                        "receivername,receiverbank.name",
                new QFilter[]{new QFilter("id", "=", release.getLong("repaybillid"))});
        // If no payable bill matches, the payee fields keep their mapped values.
        if (EmptyUtil.isNoEmpty(cdmPayableBill)){
            payBill.set("payeebanknum", cdmPayableBill.getString("receiveraccount"));
            payBill.set("payeename", cdmPayableBill.getString("receivername"));
            payBill.set("payeebankname", cdmPayableBill.getString("receiverbank.name"));
        }
    }

    /**
     * 设置到单相关单据收款人相关信息
     * @param payBill 付款单
     * @param release 保证金解付单
     */
    private static void dealLcArrivalBill(DynamicObject payBill, DynamicObject release) {
        DynamicObject lcArrival = QueryServiceHelper.queryOne("lc_arrival",
                "benefiter,benefiterother",
                new QFilter[]{new QFilter("id", "=", release.getLong("repaybillid"))});
        if (EmptyUtil.isNoEmpty(lcArrival)){
            // Only the other-beneficiary name is carried over, so bank number and bank name are
            // cleared instead of keeping their mapped values.
            payBill.set("payeebanknum", null);
            payBill.set("payeename", lcArrival.getString("benefiterother"));
            payBill.set("payeebankname", null);
        }
    }

}
