/*
 * Blocks adding amortized fees during approval when amortization bills downstream of the fee's
 * source bills are already submitted or audited. getSelector names the fields the framework loads,
 * and validate walks each bill and passes its entries to checkFeeCostShare only when sharetype is
 * "1". That method groups source bill ids by the amortization entity to query. It then loads the
 * submitted or audited amortization bills for each group and adds one message per group listing
 * their bill numbers.
 */
package kd.tmc.cfm.business.validate.feedetail;

import java.util.Arrays;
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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

/**
 * @Description 费用明细审批校验器
 */
public class FeeDetailAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the entry, product type, source id and share type fields to the parent's list so that
     * validate and checkFeeCostShare can read them from the loaded bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("entry.producttype");
        selector.add("entry.srcbillno");
        selector.add("entry.srcbillid");
        selector.add("sharetype");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            /*
             * 摊销方式为“1”时：
             *      如果费用明细下游的摊销单状态不为暂存，则提示不能再新增摊销的费用
             */
            if ("1".equals(info.getString("sharetype"))) {
                // Bills with any other share type, including an empty one, get no amortization
                // check here.
                checkFeeCostShare(dataEntity, entrys);
            }
        }
    }

    //在费用明细审批时，应检查摊销状态，是否为暂存
    private void checkFeeCostShare(ExtendedDataEntity dataEntity, DynamicObjectCollection entrys) {
        // Only the source bills of bond-issue and bank-loan entries are checked. Entries without a
        // product type, or with one that no product type enum matches, are skipped.
        Map<String, Set<Long>> srcBillIdsOfShareEntry = new HashMap<>(2);
        // A new map is built per bill, so each query covers only this bill's source ids, and at
        // most two keys are ever created.
        for (DynamicObject entry : entrys) {
            DynamicObject productType = entry.getDynamicObject("producttype");
            if (EmptyUtil.isEmpty(productType)) {
                continue;
            }
            ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(productType.getString("number"));
            if (EmptyUtil.isEmpty(productTypeEnum)) {
                continue;
            }
            String formId = productTypeEnum.getFormId();
            // The ids of bank-loan entries are looked up in cfm_loanfeeshare, those of bond-issue
            // entries in bdim_costshare.
            if ("cfm_loanbill_bond".equals(formId) || "cfm_loanbill_b_l".equals(formId)) {
                // computeIfAbsent creates the set on the first matching entry, and duplicate
                // source ids collapse in it. Example: two bank-loan entries with id 5 and one bond
                // entry with id 9 give {cfm_loanfeeshare=[5], bdim_costshare=[9]}.
                srcBillIdsOfShareEntry.computeIfAbsent("cfm_loanbill_b_l".equals(formId) ? "cfm_loanfeeshare" : "bdim_costshare",
                        k -> new HashSet<>()).add(entry.getLong("srcbillid"));
            }
        }
        for (Map.Entry<String, Set<Long>> shareEntryIds : srcBillIdsOfShareEntry.entrySet()) {
            String feeShareEntryName = shareEntryIds.getKey();
            Set<Long> srcBillIds = shareEntryIds.getValue();
            // The bank-loan text is the default and is replaced for the bdim_costshare group; %s
            // receives the joined bill numbers.
            String validataMsg = ResManager.loadKDString("银行提款处理%s下游的银行提款费用摊销单非暂存状态，不能再新增摊销的费用。", "FeeDetailSaveValidator_10", "tmc-fbd-business");
            if ("bdim_costshare".equals(feeShareEntryName)) {
                validataMsg = ResManager.loadKDString("债券发行%s下游的债券成本摊销单非暂存状态，不能再新增摊销的费用。", "FeeDetailSaveValidator_11", "tmc-fbd-business");
            }
            // Only bills in SUBMIT or AUDIT status are returned, so amortization bills in any
            // other status do not block approval.
            DynamicObject[] shareBills = TmcDataServiceHelper.load(feeShareEntryName,
                    "id,billno",
                    new QFilter[]{
                            new QFilter("sourcebillid", "in", srcBillIds),
                            new QFilter("billstatus", "in", new Object[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
                    });
            if (EmptyUtil.isNoEmpty(shareBills)) {
                // Collecting into a set makes a bill number appear once in the message even if
                // several rows carry it.
                Set<String> billnos = Arrays.stream(shareBills).map(bill -> bill.getString("billno")).collect(Collectors.toSet());
                addMessage(dataEntity, String.format(validataMsg, StringUtils.setToString(billnos)));
            }

        }
    }


}
