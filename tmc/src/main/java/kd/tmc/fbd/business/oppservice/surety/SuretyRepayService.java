/*
 * Turns a repayment into surety release bills and, when the repaying bill is an lc_arrival notice,
 * writes the repaid total back to that notice. process reads the JSON operation variable
 * returnDataMap, whose valueMap maps each surety bill ID to its repaydate and repayamount, and
 * looks up those surety bills. It pushes each one to a release bill, fills in the repayment data,
 * then submits and audits it. beforeCommit parses the same returnDataMap again, together with
 * debitType, debitId and repayIntAmt. The passed entities themselves are only checked for
 * emptiness in this class.
 */
package kd.tmc.fbd.business.oppservice.surety;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DeductTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ReleaseSourceEnum;
import kd.tmc.fbp.common.enums.SuretyReleaseTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyRepayService extends AbstractTmcBizOppService {

    // 到账通知单回写字段
    private static final String LC_CALLBACK_PROPS = "doneamount,todoamount,arrivalstatus";

    /**
     * 获取需要提交的担保单创建释放单
     * ["担保单ID_1" : [实际释放保证金金额,释放日期],
     * "担保单ID_2" : [实际释放保证金金额,释放日期],
     * ......
     * ]
     */
    public void process(DynamicObject[] suretyEntities) throws KDException {
        if (EmptyUtil.isEmpty(suretyEntities)) {
            return;
        }
        // Besides valueMap, returnDataMap carries srcEntity and bizno, which are copied onto each
        // release bill as the repaying bill's type and number.
        String returnData = getOperationVariable().get("returnDataMap");
        @SuppressWarnings("unchecked")
        Map<String,Object> returnMap = (Map<String,Object>)SerializationUtils.fromJsonString(returnData,Map.class);
        @SuppressWarnings("unchecked")
        Map<String,Map<String,Object>> dataMap = (Map<String,Map<String,Object>>) returnMap.get("valueMap");
        // 担保单对象
        Map<Long,DynamicObject> suretyMap = getSuretyMap(dataMap);
        // Surety bills that no longer exist are missing from the map; if none of the IDs is found,
        // nothing is created at all.
        if (EmptyUtil.isEmpty(suretyMap)) {
            return;
        }
        // 生成释放单据
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            // valueMap keys are surety bill IDs as strings; a non-numeric key throws
            // NumberFormatException and stops the whole loop.
            Long suretyBillId = Long.parseLong(entry.getKey());
            Map<String,Object> suretyEntryMap = entry.getValue();
            DynamicObject surety = suretyMap.get(suretyBillId);
            if (EmptyUtil.isEmpty(surety)){
                continue;
            }
            // 下推生成
            DynamicObject[] targetBills = TmcBotpHelper.push(surety, "fbd_suretyreleasebill");
            // The repayment fields below are set on the first pushed bill only.
            DynamicObject targetBill = targetBills[0];
            // 反写释放金额
            setEntryDebtAmt(targetBill, getOperationVariable().get("suretyReleaseDebtBillIdStr"));
            // 是否孳息偿还
            boolean isInterestRepay = DeductTypeEnum.INTEREST_REPAY.getValue().equals(getOperationVariable().get("repayType"));
            targetBill.set("isrevenue",isInterestRepay);
            // debitId must be a numeric string; it is the repaying bill's ID here and the arrival
            // notice's ID in beforeCommit.
            targetBill.set("repaybillid",Long.parseLong(getOperationVariable().get("debitId")));
            targetBill.set("repaybilltype", returnMap.get("srcEntity"));
            targetBill.set("repaybillno",returnMap.get("bizno"));
            targetBill.set("finaccount",null);
            // 生成释放单的日期是偿还日期
            targetBill.set("releasedate", DateUtils.parseDate(suretyEntryMap.get("repaydate")));
            // 设置释放类型
            targetBill.set("releasetype", getReleaseType(suretyEntryMap,surety));
            // amount and totalamount both start as the repaid principal; for an interest repay,
            // e.g. repayamount 1000 and repayIntAmt 25.50, realrevenue becomes 25.50 and
            // totalamount 1025.50.
            targetBill.set("amount", suretyEntryMap.get("repayamount"));
            targetBill.set("totalamount",suretyEntryMap.get("repayamount"));
            if (isInterestRepay) {
                    targetBill.set("realrevenue", getOperationVariable().get("repayIntAmt"));
                    // repayamount must come out of the deserialized map as a BigDecimal or the
                    // cast fails, and repayIntAmt goes through its string form, so it must be
                    // present and numeric for an interest repay.
                    targetBill.set("totalamount", ((BigDecimal) suretyEntryMap.get("repayamount")).add(new BigDecimal(String.valueOf(getOperationVariable().get("repayIntAmt")))));
            }
            // 来源孳息偿还/偿还
            targetBill.set("releasesource",isInterestRepay ? ReleaseSourceEnum.INTEREST_REPAY.getValue() : ReleaseSourceEnum.REPAY.getValue());
            // 流程标记
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("WF", "TRUE");
            // 生成释放单并提交
            OperationResult result =  TmcOperateServiceHelper.execOperate("submit","fbd_suretyreleasebill",targetBills,operateOption);
            // A failed submit or audit throws, so the repay fails and the arrival is not written back.
            if (!result.isSuccess()) {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
            }
            // 生成释放单并审核
            Object releaseBillId = result.getSuccessPkIds().toArray()[0];
            // The audit runs only after a successful submit, on the first ID the submit returned,
            // so each surety bill's release bill is submitted and audited before the next surety
            // bill is pushed.
            TmcOperateServiceHelper.execOperate("audit", "fbd_suretyreleasebill", new Object[]{releaseBillId}, operateOption, true);
        }
    }

    /**
     * 获取担保单映射
     * @param dataMap 释放的数据Map
     * @return 担保单Map
     */
    private Map<Long,DynamicObject> getSuretyMap(Map<String,Map<String,Object>> dataMap){
        List<Long> suretyBillIds = dataMap.entrySet().stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toList());
        DynamicObjectCollection suretyBills = QueryServiceHelper.query("fbd_suretybill",
                String.join(",","id","expiredate"), new QFilter[]{new QFilter("id","in",suretyBillIds)});
        // Each query row is copied into a new fbd_suretybill object that holds only id and
        // expiredate, which is all getReleaseType reads; this partial object is also the source
        // handed to push.
        Map<Long, DynamicObject> suretyMap = new HashMap<>(2);
        for (DynamicObject suretyBill : suretyBills){
            DynamicObject surety = new DynamicObject(EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            surety.set("id", suretyBill.getLong("id"));
            surety.set("expiredate", suretyBill.getDate("expiredate"));
            suretyMap.put(suretyBill.getLong("id"), surety);
        }
        return suretyMap;
    }

    /**
     * 设置实际释放金额，只保留实际释放保证金的业务单据分录
     * @param targetBill-担保保证金释放单
     * @param suretyReleaseDebtBillIdStr-实际释放保证金的业务单据ID
     */
    private static void setEntryDebtAmt(DynamicObject targetBill,String suretyReleaseDebtBillIdStr){
        DynamicObjectCollection entryCol = targetBill.getDynamicObjectCollection("entry");
        List<DynamicObject> delDebtBills = new ArrayList<>(entryCol.size());
        for (DynamicObject entry : entryCol) {
            String bizType = entry.getString("debttype");
            // Payable-bill entries are marked as repaid in full, with repaydebtamt taken from
            // debtamt, even if the entry is removed afterwards.
            if ("cdm_payablebill".equals(bizType)) {
                entry.set("repaydebt", true);
                entry.set("repaydebtamt", entry.getBigDecimal("debtamt"));
            }
            long debtBillId = entry.getLong("debtbillid");
            // With a non-empty ID only that debt bill's entries are kept, e.g. ID 1001 keeps the
            // entry with debtbillid 1001 and drops one with 1002; with a null or empty ID every
            // entry stays, and a non-numeric ID throws.
            if (EmptyUtil.isNoEmpty(suretyReleaseDebtBillIdStr) && debtBillId != Long.parseLong(suretyReleaseDebtBillIdStr)) {
                delDebtBills.add(entry);
            }
        }
        // Entries to drop are collected during the loop and removed together only after it.
        entryCol.removeAll(delDebtBills);
    }

    /**
     * 根据释放明细获取释放类型
     * @param suretyEntry-明细
     * @param suretyBill-担保单据
     * @return 释放类型
     */
    private static String getReleaseType(Map<String,Object> suretyEntry,DynamicObject suretyBill){
        Date expireDate = suretyBill.getDate("expiredate");
        // 如果担保单到期日为空，则释放类型设为当期释放
        if (EmptyUtil.isEmpty(expireDate)){
            return SuretyReleaseTypeEnum.CURRENT.getValue();
        }
        // Date.before is strict: a repay date one day before the expiry date gives INADVANCE,
        // while one equal to or after it falls through to EXPIRE.
        Date repayDate = DateUtils.parseDate(suretyEntry.get("repaydate"));
        // 释放日期小于到期日期----提前释放
        if (repayDate.before(expireDate)){
            return SuretyReleaseTypeEnum.INADVANCE.getValue();
        }
        // 释放日期大于等于到期日期----担保期满释放
        return SuretyReleaseTypeEnum.EXPIRE.getValue();
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // With no entities the arrival is not written back, even when debitType is lc_arrival.
        if (EmptyUtil.isEmpty(dataEntities)){
            return;
        }
        // 获取操作参数
        String debitType = getOperationVariable().get("debitType");
        // debitId is parsed before the type check, so it must be numeric for every debit type, not
        // only lc_arrival.
        Long debitId = Long.parseLong(getOperationVariable().get("debitId"));
        if (StringUtils.equals("lc_arrival", debitType)) {
            writeBackLcArrival(debitId);
        }
    }

    // 反写到账通知单
    private void writeBackLcArrival(Long debitId) {
        DynamicObject[] arrivals = TmcDataServiceHelper.load("lc_arrival", LC_CALLBACK_PROPS,
                new QFilter[]{new QFilter("id", "=", debitId)});
        // The arrival with ID debitId must exist; only the first loaded row is updated.
        DynamicObject arrival = arrivals[0];

        String returnData = getOperationVariable().get("returnDataMap");
        @SuppressWarnings("unchecked")
        Map<String,Object> returnMap = (Map<String,Object>)SerializationUtils.fromJsonString(returnData,Map.class);
        @SuppressWarnings("unchecked")
        Map<Long,Map<String,Object>> dataMap = (Map<Long,Map<String,Object>>)returnMap.get("valueMap");

        // 反写还款金额及确认状态
        BigDecimal totalRepayAmt = BigDecimal.ZERO;
        for (Map.Entry<Long, Map<String, Object>> entry : dataMap.entrySet()) {
            // 获取孳息
            BigDecimal repayIntAmt = EmptyUtil.isEmpty(getOperationVariable().get("repayIntAmt")) ?
                    Constants.ZERO : new BigDecimal(String.valueOf(getOperationVariable().get("repayIntAmt")));
            totalRepayAmt = totalRepayAmt.add(((BigDecimal)entry.getValue().get("repayamount")).add(repayIntAmt));
        }
        arrival.set("doneamount", arrival.getBigDecimal("doneamount").add(totalRepayAmt));
        arrival.set("todoamount", arrival.getBigDecimal("todoamount").subtract(totalRepayAmt));
        // 反写状态
        if (BigDecimal.ZERO.compareTo(arrival.getBigDecimal("todoamount"))==0) {
            arrival.set("arrivalstatus", "arrival_pay");
        }
        // The arrival is saved directly here, apart from the release bills submitted in process.
        SaveServiceHelper.save(new DynamicObject[]{arrival});
    }

}
