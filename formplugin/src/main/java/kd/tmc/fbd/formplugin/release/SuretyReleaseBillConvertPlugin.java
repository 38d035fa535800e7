/*
 * Conversion plugin that builds surety release bills from surety bills. After conversion, each
 * target bill is checked and adjusted in a fixed order. Unfinished downstream release bills block
 * the conversion. A floating-rate surety bill with an expiry date must have a reference rate,
 * which becomes the interest rate. The debt entry rows are reduced to the ones being released, and
 * the release date is set. The draw filter limits the source rows that can be picked, and an
 * optional conversion variable names a single debt bill to release.
 */
package kd.tmc.fbd.formplugin.release;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbd.common.enums.SuretyStatusEnum;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class SuretyReleaseBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        Map<String, String> opMap = this.getOption().getVariables();
        // 指定解付的债务单据id
        String suretyReleaseDebtBillIdStr = opMap.get("suretyReleaseDebtBillIdStr");

        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String entityName = this.getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(entityName);
        // Any exception thrown by a step aborts the whole conversion, not only the current bill.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject tagBill = extendedDataEntity.getDataEntity();
            // Every later step reads its source data from this surety bill reference.
            DynamicObject srcBill = tagBill.getDynamicObject("suretybill");

            // 校验是否存在下游未完成的存出单
            this.dealNoFinishBill(entityName, srcBill);

            // 校验是否存在参考利率 ，并把利率更新到当前解付单利率
            this.validAndSetLoanRate(srcBill, tagBill);

            // 处理已结清的债务信息
            this.dealSettleEntryData(tagBill, srcBill, suretyReleaseDebtBillIdStr);

            // 设置解付日期
            this.setReleaseDate(tagBill, srcBill);
        }
    }

    /**
     * 有到期日则置为到期日，否则为当前日期
     */
    private void setReleaseDate(DynamicObject tagBill, DynamicObject srcBill) {
        Date expireDate = srcBill.getDate("expiredate");
        if (EmptyUtil.isNoEmpty(expireDate)) {
            tagBill.set("releasedate", expireDate);
        } else {
            tagBill.set("releasedate", DateUtils.getCurrentDate());
        }
    }

    // 校验是否存在下游未完成的存出单
    private void dealNoFinishBill(String entityName, DynamicObject srcBill) {
        // Searches the target entity for bills sourced from this surety bill that are not yet
        // audited; a single match blocks the conversion.
        QFilter existFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .and("sourcebillid", "=", srcBill.getLong("id"));
        if (TmcDataServiceHelper.exists(entityName, existFilter.toArray())) {
            throw new KDBizException(ResManager.loadKDString("存在下游未完成的存出单。", "SuretyReleaseBillConvertPlugin_0", "tmc-fbd-formplugin", new Object[0]));
        }
    }

    /**
     * 处理需要已结清的债务信息
     */
    private void dealSettleEntryData(DynamicObject tagBill, DynamicObject srcBill, String suretyReleaseDebtBillIdStr) {
        // Maps each debt bill id to a pair whose left value is the debt status; the boolean is not
        // read here.
        Map<Long, Pair<String, Boolean>> debtBillStatusMap = SuretyBillHelper.getAndSetDebtBillStatus(srcBill.getLong("id"),
                "fbd_suretybill");

        DynamicObjectCollection entryCol = tagBill.getDynamicObjectCollection("entry");
        if (EmptyUtil.isNoEmpty(entryCol)) {
            List<DynamicObject> yetSettleDebtBillDos = new ArrayList<>(entryCol.size());
            for (DynamicObject entry : entryCol) {
                long debtBillId = entry.getLong("debtbillid");
                // A missing map or entry leaves the status null, which counts as not settled.
                String debtStatus = !EmptyUtil.isEmpty(debtBillStatusMap) && debtBillStatusMap.get(debtBillId) != null
                        ? debtBillStatusMap.get(debtBillId).getLeft() : null;
                // A row is removed when its debt is settled, or when a debt id is given and the
                // row belongs to another debt. Example: with id 100 given, the row for unsettled
                // debt 200 is removed and the row for unsettled debt 100 is kept; with no id, only
                // settled rows are removed. Long.parseLong is reached only when the id string is
                // non-empty.
                if (!SuretyStatusEnum.SETTLED.getValue().equals(debtStatus)
                        && (!EmptyUtil.isNoEmpty(suretyReleaseDebtBillIdStr) || debtBillId == Long.parseLong(suretyReleaseDebtBillIdStr))) {
                    continue;
                }
                yetSettleDebtBillDos.add(entry);
            }
            // Rows are collected during the loop and removed afterwards, so the collection is not
            // changed while it is being iterated.
            entryCol.removeAll(yetSettleDebtBillDos);
        }
    }

    /**
     * 校验并设置设置利率
     */
    private void validAndSetLoanRate(DynamicObject srcBill, DynamicObject tagBill) {
        // 有期限且为浮动利率
        Date expireDate = srcBill.getDate("expiredate");
        if (InterestTypeEnum.FLOAT.getValue().equals(srcBill.getString("interesttype")) && EmptyUtil.isNoEmpty(expireDate)) {
            // Reads the release date as mapped, because setReleaseDate runs later in afterConvert;
            // the rate is looked up for that date.
            Date releaseDate = tagBill.getDate("releasedate");

            BigDecimal loanDateYearRate = SuretyBillHelper.getDateYearRate(srcBill, releaseDate);
            // A floating rate with an expiry date but no rate found for the date aborts the
            // conversion.
            if (EmptyUtil.isEmpty(loanDateYearRate)) {
                throw new KDBizException(ResManager.loadKDString("请维护基础资料应用下的参考利率数据。", "SuretyReleaseBillConvertPlugin_1", "tmc-fbd-formplugin", new Object[0]));
            }
            tagBill.set("interestrate", loanDateYearRate);
        }
    }

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
        // A source row passes when it has no credit entry, or when the credit bill of its credit
        // entry is closed.
        QFilter qFilter = new QFilter("entry_credit", "is null", null)
                .or(new QFilter("entry_credit", "is not null", null)
                        .and(String.join(".",  "entry_credit", "creditbillid","isclose"), "=", true));
        e.setPlugFilter(qFilter);
    }
}
