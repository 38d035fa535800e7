/*
 * Checks whether deposit, append and release bills may be pushed to a pay bill. Each verify method
 * tests its rules in a fixed order and returns the resource message of the first failure, so
 * callers should treat any non-empty text as a refusal. The rules read only fields already on the
 * passed object, including the linked deposit bill for append and release bills.
 */
package kd.tmc.fbd.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbd.common.resource.FbdCommonResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReleaseSourceEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金单据下推付款单校验
 * Each check returns the message of the first rule the bill breaks, or an empty text when the
 * bill may go to a pay bill.
 */
public class PushPayBillVerifyHelper {

    /**
     * 保证金申请单：已审核、已存入、活期账户未冻结、非EAS升级数据
     */
    public static String verifySuretyBill(DynamicObject suretyBill) {
        // Status is checked first, so an unaudited bill reports that message even when other rules
        // also fail.
        if (!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus"))) {
            return FbdCommonResourceEnum.Surety2PayBillWriteBackService_0.loadKDString();
        }
        if (!SuretyBizStatusEnum.SURETY_DONE.getValue().equals(suretyBill.getString("bizstatus"))) {
            return FbdCommonResourceEnum.Surety2PayBillWriteBackService_1.loadKDString();
        }
        if (suretyBill.getBoolean("isfinaccountfrozen")) {
            return FbdCommonResourceEnum.Surety2PayBillWriteBackService_3.loadKDString();
        }
        // Any non-empty eassrcid refuses the push.
        if (EmptyUtil.isNoEmpty(suretyBill.get("eassrcid"))) {
            return FbdCommonResourceEnum.Surety2PayBillWriteBackService_4.loadKDString();
        }
        return "";
    }

    /**
     * 保证金追加单：已审核、保证金申请单的活期账户未冻结
     */
    public static String verifySuretyAppendBill(DynamicObject appendBill) {
        if (!BillStatusEnum.AUDIT.getValue().equals(appendBill.getString("billstatus"))) {
            return FbdCommonResourceEnum.SuretyAppend2PayBillWriteBackService_0.loadKDString();
        }
        DynamicObject suretyBill = appendBill.getDynamicObject("suretybill");
        // When no deposit bill is linked, the frozen check is skipped and the append bill passes.
        if (suretyBill != null && suretyBill.getBoolean("isfinaccountfrozen")) {
            return FbdCommonResourceEnum.SuretyAppend2PayBillWriteBackService_2.loadKDString();
        }
        return "";
    }

    /**
     * 保证金释放单：已审核、抵扣存出、活期账户冻结或有保证金账户
     */
    public static String verifySuretyReleaseBill(DynamicObject releaseBill) {
        if (!BillStatusEnum.AUDIT.getValue().equals(releaseBill.getString("billstatus"))) {
            return FbdCommonResourceEnum.SuretyRelease2PayBillWriteBackService_0.loadKDString();
        }
        if (!ReleaseSourceEnum.isRepayAll(releaseBill.getString("releasesource"))) {
            return FbdCommonResourceEnum.SuretyRelease2PayBillWriteBackService_2.loadKDString();
        }
        DynamicObject suretyBill = releaseBill.getDynamicObject("suretybill");
        // To pass, a deposit bill must be linked and its account must be frozen or have a settle
        // account. Because && binds tighter than ||, a null bill fails before any of its fields
        // are read.
        if (suretyBill == null
            || !suretyBill.getBoolean("isfinaccountfrozen") && EmptyUtil.isEmpty(suretyBill.get("settleaccount"))) {
            return FbdCommonResourceEnum.SuretyRelease2PayBillWriteBackService_3.loadKDString();
        }
        return "";
    }
}
