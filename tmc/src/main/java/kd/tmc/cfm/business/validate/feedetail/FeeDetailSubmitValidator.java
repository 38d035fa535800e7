/*
 * Checks a fee detail bill on submit when it is amortized, meaning its sharetype is not the
 * NOTSHARE value. For each entry it checks that the product type fits the application the product
 * belongs to, and it collects bank-loan and bond-issue source bill ids. With those ids it then
 * flags the bill if amortization bills downstream of them are past the saved state. It also flags
 * the bill if another fee bill on the same source ids uses a different amortization type.
 */
package kd.tmc.cfm.business.validate.feedetail;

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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

/**
 * @Description 费用明细提交校验器
 */
public class FeeDetailSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the share type, entry, product type and source id fields read by validate to the
     * parent's list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sharetype");
        selector.add("entry");
        selector.add("entry.producttype");
        selector.add("entry.srcbillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject info = dataEntity.getDataEntity();
            String shareType = info.getString("sharetype");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            // Ids start fresh for each bill. Those of bank-loan entries are looked up in
            // cfm_loanfeeshare, those of bond-issue entries in bdim_costshare.
            Set<Long> srcBillIds = new HashSet<>();
            Map<String, Set<Long>> srcBillIdsOfShareEntry = new HashMap<>(2);
            for (DynamicObject entry : entrys) {
                DynamicObject productType = entry.getDynamicObject("producttype");
                if (EmptyUtil.isEmpty(productType)) {
                    continue;
                }
                ProductTypeEnum productEnum = ProductTypeEnum.getEnumByValue(productType.getString("number"));
                // A product type that no product type enum matches is skipped.
                if (EmptyUtil.isEmpty(productEnum)) {
                    continue;
                }
               String formId =productEnum.getFormId();

                // NOTSHARE bills collect no ids and run no product check, so they pass every check
                // in this class.
                if (!ShareTypeEnum.NOTSHARE.getValue().equals(shareType)) {
                    if ("cfm_loanbill_bond".equals(formId) || "cfm_loanbill_b_l".equals(formId)) {
                        srcBillIdsOfShareEntry.computeIfAbsent("cfm_loanbill_b_l".equals(formId) ? "cfm_loanfeeshare" : "bdim_costshare",
                                k -> new HashSet<>()).add(entry.getLong("srcbillid"));
                        // srcBillIds holds all ids from the map's sets combined; the final fee
                        // bill query uses it across both groups.
                        srcBillIds.add(entry.getLong("srcbillid"));
                    }


                    // The product's app source decides the rule. CFM products must be the
                    // bank-loan product type, bdim products must be the bond-issue type, and other
                    // app sources are not checked. One error is added per mismatching entry.
                    String appSource = TmcBusinessBaseHelper.getAppSource(productEnum.getFormId());
                    if (TmcAppEnum.CFM.getValue().equals(appSource) && !ProductTypeEnum.LOANBILL_B_L.getId().equals(productType.getString("id"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("摊销方式为实际利率法或直线法时，产品类型只能选择银行借款借据。", "FeeBatchInputSaveValidator_05", "tmc-fbd-business", new Object[0]));
                    } else if ("bdim".equals(appSource) && !ProductTypeEnum.LOANBILL_BOND.getId().equals(productType.getString("id"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("摊销方式为实际利率法或直线法时，产品类型只能选择债券发行。", "FeeBatchInputSaveValidator_06", "tmc-fbd-business", new Object[0]));
                    }
                }
            }
            // Skipped when no bank-loan or bond-issue entry was found, so neither query runs.
            if (srcBillIds.size() > 0) {
                for (Map.Entry<String, Set<Long>> shareEntryIds : srcBillIdsOfShareEntry.entrySet()) {
                    String feeShareEntryName = shareEntryIds.getKey();
                    // Any status other than SAVE counts here, unlike the audit check, which counts
                    // only submitted and audited bills.
                    DynamicObjectCollection shareBills = QueryServiceHelper.query(feeShareEntryName,
                            "id,billno",
                            new QFilter[]{
                                    new QFilter("sourcebillid", "in", shareEntryIds.getValue()),
                                    new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())
                            });
                    if (EmptyUtil.isNoEmpty(shareBills)) {
                        // The bank-loan text is the default and is replaced for the bdim_costshare
                        // group; one message per group lists its distinct bill numbers.
                        String validataMsg = ResManager.loadKDString("银行提款处理%s下游的银行提款费用摊销单非暂存状态，不能再新增摊销的费用。", "FeeBatchInputSaveValidator_03", "tmc-fbd-business");
                        if ("bdim_costshare".equals(feeShareEntryName)) {
                            validataMsg = ResManager.loadKDString("债券发行%s下游的债券成本摊销单非暂存状态，不能再新增摊销的费用。", "FeeDetailSubmitValidator_4", "tmc-fbd-business");
                        }
                        Set<String> billnos = shareBills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toSet());
                        addMessage(dataEntity, String.format(validataMsg, StringUtils.setToString(billnos)));


                    }
                }
                // 来源单据号已存在其他费用的摊销方式，且与本次费用摊销方式不同
                DynamicObjectCollection feeDetails = QueryServiceHelper.query("cfm_feebill",
                        "sharetype,entry.srcbillno",
                        new QFilter[]{
                                new QFilter("entry.srcbillid", "in", srcBillIds),
                                new QFilter("sharetype", "not in", new Object[]{ShareTypeEnum.NOTSHARE.getValue(), shareType})
                        });
                // The query excludes NOTSHARE and the current share type, so only fee bills with a
                // different amortization type are returned. Example: this bill uses type 1 and
                // another fee bill on the same source id uses type 2, so that bill is returned.
                // Only the first row's srcbillno is named in the message.
                if (EmptyUtil.isNoEmpty(feeDetails)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("当前费用的摊销方式与来源单据号%s已有费用的摊销方式不一致，请修改。",
                            "FeeDetailSubmitValidator_3", "tmc-fbd-business", feeDetails.get(0).getString("entry.srcbillno")));
                }
            }

        }
    }

}
