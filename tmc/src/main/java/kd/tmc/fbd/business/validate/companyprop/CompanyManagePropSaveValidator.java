/*
 * Checks each organization management property record before save, recording errors through
 * addErrorMessage. It rejects a record when another stored record already holds the same org. It
 * also rejects a record when its stock entry proportions add up to more than 100.
 */
package kd.tmc.fbd.business.validate.companyprop;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * <p>资金组织管理属性保存操作校验器</p>
 *
 */
public class CompanyManagePropSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's selector with the org reference and the stock entry proportion
        // field.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("stockentry");
        selector.add("stockentry.proportion");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {

            DynamicObject data = entity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");

            QFilter filter = new QFilter("org", "=", org.getPkValue());
            // Excluding this record's own key keeps an edit of an existing record from matching
            // itself.
            filter.and("id", "!=", data.getPkValue());
            DynamicObject exsitProp = TmcDataServiceHelper.loadSingleFromCache("fbd_company_manageprop", new QFilter[]{filter});
            if (EmptyUtil.isNoEmpty(exsitProp)) {
                // The %s placeholder is filled with the number of the stored record that already
                // uses this org.
                String msg = String.format(ResManager.loadKDString("该组织已有资金组织管理属性记录，编码：%s。", "CompanyManagePropSaveValidator_1", "tmc-fbd-business", new Object[0]), exsitProp.getString("number"));
                this.addErrorMessage(entity, msg);
            }
            // 校验股权比例
            DynamicObjectCollection entries = data.getDynamicObjectCollection("stockentry");
            // With no stock rows, the proportion check is skipped entirely.
            if (EmptyUtil.isNoEmpty(entries)) {
                // Sums the proportions starting from zero; for example, rows of 60 and 40 give 100
                // and pass, while 60 and 50 give 110 and fail.
                BigDecimal sum = entries.stream().map(e -> e.getBigDecimal("proportion"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Only a sum strictly above 100 is rejected, so exactly 100 is allowed.
                if (sum.compareTo(Constants.ONE_HUNDRED) > 0) {
                    String msg = ResManager.loadKDString("股权占比之和应小于等于100。", "CompanyManagePropSaveValidator_2", "tmc-fbd-business", new Object[0]);
                    this.addErrorMessage(entity, msg);
                }
            }
        }
    }
}
