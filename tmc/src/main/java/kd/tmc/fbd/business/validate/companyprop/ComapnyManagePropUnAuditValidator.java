/*
 * Before unaudit, looks up fbd_company_chg change bills created from the selected management
 * property records and rejects each record that already has one. The whole batch is checked with a
 * single query, and the srcbillpk values found are mapped back to the records with that id.
 */
package kd.tmc.fbd.business.validate.companyprop;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>资金组织管理属性反审核校验器</p>
 */
public class ComapnyManagePropUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("status");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        List<String> ids = Arrays.stream(dataEntity).map(o -> String.valueOf(o.getDataEntity().getLong("id"))).collect(Collectors.toList());
        // Ids are turned into strings before being matched against srcbillpk.
        QFilter filter = new QFilter("srcbillpk", "in", ids);
        // Only change bills whose source type is this property bill count, so a change bill from
        // another source with the same pk does not block unaudit.
        filter.and("srcbilltype", "=", "fbd_company_manageprop");
        // One query covers the whole batch. The error is attached to each record that already has
        // a change bill.
        DynamicObject[] exsitChgBills = TmcDataServiceHelper.load("fbd_company_chg", "id,srcbillpk", new QFilter[]{filter});
        // If no change bills are found, no record gets an error.
        if (EmptyUtil.isNoEmpty(exsitChgBills)) {
            String msg = ResManager.loadKDString("反审核失败，只有“已审核”且没有变更记录的资金组织管理属性才能操作反审核。", "ComapnyManagePropUnAuditValidator_1", "tmc-fbd-business", new Object[0]);
            Set<String> chgBillPks = Arrays.stream(exsitChgBills).map(o -> o.getString("srcbillpk")).collect(Collectors.toSet());
            // The id is turned into a string the same way as for the filter, so a record with id
            // 1001 matches srcbillpk "1001".
            Arrays.stream(dataEntity).filter(o -> chgBillPks.contains(String.valueOf(o.getDataEntity().getLong("id"))))
                .forEach(o -> this.addErrorMessage(o, msg));
        }
    }
}
