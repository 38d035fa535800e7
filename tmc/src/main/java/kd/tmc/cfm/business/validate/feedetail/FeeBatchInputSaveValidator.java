package kd.tmc.cfm.business.validate.feedetail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

/**
 * 功能描述：费用明细-保存校验
 */
public class FeeBatchInputSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Checks a batch of imported fee rows before fee detail bills are generated from it. For each
     * bill it first refuses a batch number already used on a cfm_feebill. Each entry row is then
     * checked for an exchange rate, a product type and a source bill number. For rows whose share
     * type is not "no sharing", it also checks that the product type fits the amortisation app and
     * collects source numbers by share entity. After the row loop, it reports share bills that
     * have moved past saved status, and existing sharing fee bills whose share type differs for
     * the same source number.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic=super.getSelector();
        sic.add("entry");
        sic.add("batchno");
        return sic;
    }
    
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject info = dataEntity.getDataEntity();
            
            String batchNo = info.getString("batchno");
            // A reused batch number adds an error, but the rows are still checked so that all
            // problems are reported together.
            if (TmcDataServiceHelper.exists("cfm_feebill", new QFilter("batchno", "=", batchNo).toArray())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该批数据已经生成费用明细单据,不能重复生成。", "FeeBatchInputSaveValidator_01", "tmc-fbd-business"));
            }
            DynamicObjectCollection feeDetailEntrys = info.getDynamicObjectCollection("entry");
            Set<String> srcBillNos = new HashSet<>();
            // Keyed by share entity name ("cfm_loanfeeshare" or "bdim_costshare"); the capacity of
            // 2 matches those two keys.
            Map<String, Set<String>> srcBillNosOfShareEntity = new HashMap<>(2); //费用分摊表的来源单据号
            for (int i = 0; i < feeDetailEntrys.size(); i++) {
                DynamicObject feeEntry = feeDetailEntrys.get(i);
                BigDecimal excrate = feeEntry.getBigDecimal("excrate");
                if (EmptyUtil.isEmpty(excrate)){
                    // Row positions in messages are 1-based, so the first row shows as 1.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细的第【%s】行折债务币种汇率不能为空。", "FeeBatchInputSaveValidator_07", "tmc-fbd-business"), i + 1));
                }
                // A row with no product type is refused here, before its product type is read.
                if (EmptyUtil.isEmpty(feeEntry.getDynamicObject("producttype"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("产品类型不能为空。", "FeeDetailSaveValidator_08", "tmc-fbd-business"));
                    continue;
                }
                if(EmptyUtil.isEmpty(feeEntry.get("srcbillno"))){
                    DynamicObject feeProductType = feeEntry.getDynamicObject("producttype");
                    // The enum is found by the product type's primary key here, not by its number
                    // as in the save service.
                    ProductTypeEnum typeEnum = ProductTypeEnum.getEnumById(String.valueOf(feeProductType.getPkValue()));
                    // Rows whose product comes from the "cdm" app may leave the source number
                    // empty.
                    if(!"cdm".equals(TmcBusinessBaseHelper.getAppSource(typeEnum.getFormId()))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细的第【%s】行来源单据号不能为空。", "FeeBatchInputSaveValidator_02", "tmc-fbd-business"), i + 1));
                    }
                }
                String shareType = feeEntry.getString("sharetype");
                // A null share type also counts as sharing, because only an exact NOTSHARE value
                // is excluded.
                if (!ShareTypeEnum.NOTSHARE.getValue().equals(shareType)){ //分摊方式不是无分摊
                    String srcBillNo = feeEntry.getString("srcbillno");
                    if(EmptyUtil.isNoEmpty(srcBillNo)) {
                        srcBillNos.add(srcBillNo);
                    }
                    // Never empty at this point, because rows without a product type were skipped
                    // above.
                    DynamicObject productType = feeEntry.getDynamicObject("producttype");
                    // A bond issue row's source number is looked up in the bond cost share entity,
                    // any other in the loan fee share entity.
                    String feeShareEntity = "cfm_loanfeeshare"; //借款费用分摊表
                    if (EmptyUtil.isNoEmpty(productType) &&  ProductTypeEnum.LOANBILL_BOND.getId().equals(productType.getString("id"))) {
                        feeShareEntity = "bdim_costshare";
                    }
                    if(EmptyUtil.isNoEmpty(srcBillNo)) {
                        // For example, a bond row with source number B1 adds B1 under
                        // "bdim_costshare", and a bank loan row with L1 adds L1 under
                        // "cfm_loanfeeshare".
                        srcBillNosOfShareEntity.computeIfAbsent(feeShareEntity, k -> new HashSet<>()).add(srcBillNo);
                    }
                    ProductTypeEnum typeEnum = ProductTypeEnum.getEnumById(String.valueOf(productType.getPkValue()));
                    String appSource = TmcBusinessBaseHelper.getAppSource(typeEnum.getFormId());
                    // A CFM product must be the bank loan type, and a bdim product must be bond
                    // issue; products from any other app are not restricted here.
                    if(TmcAppEnum.CFM.getValue().equals(appSource) && !ProductTypeEnum.LOANBILL_B_L.getId().equals(productType.getString("id"))){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("摊销方式为实际利率法或直线法时，产品类型只能选择银行借款借据。", "FeeBatchInputSaveValidator_05", "tmc-fbd-business"));
                    } else if("bdim".equals(appSource) && !ProductTypeEnum.LOANBILL_BOND.getId().equals(productType.getString("id"))){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("摊销方式为实际利率法或直线法时，产品类型只能选择债券发行。", "FeeBatchInputSaveValidator_06", "tmc-fbd-business"));
                    }
                }
            }

            // srcBillNos holds the same numbers as the map values, merged together, so it is empty
            // exactly when the map has no entries.
            if (srcBillNos.size() > 0){
                // Finds share bills for these numbers that have moved past saved status, each
                // share entity for its own numbers. No more fees can be added to those.
                for (Map.Entry<String, Set<String>> shareEntityNos : srcBillNosOfShareEntity.entrySet()) {
                    String feeShareEntity = shareEntityNos.getKey();
                    DynamicObjectCollection shareBills = QueryServiceHelper.query(feeShareEntity, "id,billno", new QFilter[]{new QFilter("billno", "in", shareEntityNos.getValue()), new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())});
                    if(EmptyUtil.isNoEmpty(shareBills)){
                        String validataMsg = ResManager.loadKDString("银行提款处理%s下游的银行提款费用摊销单非暂存状态，不能再新增摊销的费用。", "FeeBatchInputSaveValidator_03", "tmc-fbd-business");
                        // The default message speaks of loan fee share bills; bond cost share
                        // bills get their own wording.
                        if ("bdim_costshare".equals(feeShareEntity)) {
                            validataMsg = ResManager.loadKDString("债券发行%s下游的成本摊销单非暂存状态，不能再新增摊销的费用。", "FeeBatchInputSaveValidator_04", "tmc-fbd-business");
                        }
                        // Matching bill numbers are collected into a set and inserted into the %s
                        // of the message as a single string.
                        Set<String> billnos = shareBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
                        this.addMessage(dataEntity, String.format(validataMsg, StringUtils.setToString(billnos)));
                    }
                }

                // Yields one row per matching entry, combining that bill's header share type with
                // the entry's source number.
                DynamicObjectCollection feeDetails = QueryServiceHelper.query("cfm_feebill", "sharetype,entry.srcbillno", new QFilter[]{new QFilter("entry.srcbillno", "in", srcBillNos), new QFilter("sharetype", "not in", new Object[]{ShareTypeEnum.NOTSHARE.getValue()})});
                if(EmptyUtil.isNoEmpty(feeDetails)){
                    // A later row overwrites an earlier one for the same source number, so if
                    // existing bills disagree, only the last share type read is compared.
                    Map<String, String> shareTypeOfBill = new HashMap(16);
                    feeDetails.forEach(s -> {
                        shareTypeOfBill.put(s.getString("entry.srcbillno"), s.getString("sharetype"));
                    });
                    // Each sharing row whose source number has sharing fee bills is compared with
                    // the share type recorded for that number. Only the first mismatching number
                    // appears in the message.
                    List<String> errorBillno = feeDetailEntrys.stream().filter(r -> !ShareTypeEnum.NOTSHARE.getValue().equals(r.getString("sharetype")) && shareTypeOfBill.containsKey(r.getString("srcbillno")))
                            .filter(r -> !r.getString("sharetype").equals(shareTypeOfBill.get(r.getString("srcbillno")))).map(r -> r.getString("srcbillno")).collect(Collectors.toList());
                    if(EmptyUtil.isNoEmpty(errorBillno)){
                        this.addMessage(dataEntity, ResManager.loadKDString("当前费用的摊销方式与来源单据号%s已有费用的摊销方式不一致，请修改。", "FeeDetailSubmitValidator_3", "tmc-fbd-business", new Object[]{errorBillno.get(0)}));
                    }
                }
            }
        }
    }
}
