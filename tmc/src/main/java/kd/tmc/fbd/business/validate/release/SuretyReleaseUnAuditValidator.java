/*
 * Blocks un-audit of a surety release bill unless it passes a chain of checks run in a fixed
 * order. The bill must be the last release, its downstream payment and receipt bills must not
 * block it, and its settle-interest bill must be the last one when the bill is marked as revenue.
 * A repay-all source is rejected unless the operation carries the "ignorerepay" variable. Every
 * failing check records one error and skips the rest for that bill, so each bill gets at most one
 * message.
 */
package kd.tmc.fbd.business.validate.release;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbd.common.enums.FbdEntityEnum;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbd.common.helper.BusinessHelper;
import kd.tmc.fbd.common.helper.SuretyReleaseBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ReleaseSourceEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:保函存出反审核校验器
 *  * 1.非最后一笔的保函存出
 *  * 2.保函存出生成的付款单、收款单
 **/
public class SuretyReleaseUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The parent's selector is extended rather than replaced, so fields it needs stay loaded;
        // "releasesource" is added because step 5 reads it.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("suretybill");
        selector.add("releasesource");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            // 保函存出
            DynamicObject releaseBill = extendData.getDataEntity();

            // 1.校验保函存出是否为最后一笔
            boolean isLastRelease = SuretyReleaseBillHelper.isLastReleaseBill(releaseBill);
            // A bill that is not the last release fails here, and continue skips the
            // downstream-bill checks so only this first failure is reported.
            if (!isLastRelease){
                addErrorMessage(extendData,ResManager.loadKDString("\u4e0d\u662f\u6700\u540e\u4e00\u7b14\u5b58\u51fa\uff0c\u8bf7\u6309\u7167\u65f6\u95f4\u987a\u5e8f\u53cd\u5ba1\u6838\u3002","SuretyReleaseUnAuditValidator_1","tmc-fbd-business", new Object[0]));
                continue;
            }

            // 2.校验保函存出生成的付款单
            String entityName = releaseBill.getDataEntityType().getName();
            long releaseBillId = releaseBill.getLong("id");
            // checkTargetBill returns a non-blank message when the generated payment bills block
            // un-audit and a blank one otherwise. The same entity name and id are reused for the
            // receipt-bill check below.
            String checkPayBillsMsg = BusinessHelper.checkTargetBill(entityName, releaseBillId, FbdEntityEnum.CAS_PAYBILL.getValue());
            if (StringUtils.isNotBlank(checkPayBillsMsg)) {
                addErrorMessage(extendData, checkPayBillsMsg);
                continue;
            }

            // 3.校验保函存出生成的收款单
            String checkRecBillsMsg = BusinessHelper.checkTargetBill(entityName, releaseBillId, FbdEntityEnum.CAS_RECBILL.getValue());
            if (StringUtils.isNotBlank(checkRecBillsMsg)) {
                addErrorMessage(extendData, checkRecBillsMsg);
                continue;
            }

            // 4.已收益时，校验下游结息单是否为最后一笔
            boolean isRevenue = releaseBill.getBoolean("isrevenue");
            if (isRevenue) {
                // Only revenue bills reach this step. It fetches the settle-interest bill
                // generated from this release and passes it to the helper with the settle-interest
                // data source; a non-empty result is recorded as the error.
                DynamicObject revBill = TmcBotpHelper.getTargetBill(entityName, releaseBillId, "fbd_surety_settleint");
                String lastRevMsg = SuretyReleaseBillHelper.checkIsLastRevenue(releaseBillId, revBill, IntDataSource.SETTLEINT.getValue());
                if (EmptyUtil.isNoEmpty(lastRevMsg)){
                    addErrorMessage(extendData,lastRevMsg);
                    continue;
                }
            }

            // 5.校验来源是否是抵扣存出
            if (ReleaseSourceEnum.isRepayAll(releaseBill.getString("releasesource"))
                    && !getOption().getVariables().containsKey("ignorerepay")) {
                addErrorMessage(extendData, ResManager.loadKDString("\u62b5\u6263\u5b58\u51fa\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "SuretyReleaseUnAuditValidator_2", "tmc-fbd-business", new Object[0]));
            }

        }
    }
}
