/*
 * Stops an investment variety that any fbd_suretybill record already references from changing its
 * islimitsurety flag on save. For each entity it first checks for such a reference. Only then does
 * it read the stored flag from fbd_investvariety_surety by key and compare it with the incoming
 * value, so each referenced entity costs two queries.
 */
package kd.tmc.fbd.business.validate.investvarieties;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 校验保证金品种是否更改“额度保证金”字段
 *
 */
public class InvestVarietiesSuretySaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("islimitsurety");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        QFilter qFilter;

        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject variety = extendedData.getDataEntity();

            // The filter is rebuilt for each entity from that entity's own key.
            qFilter = new QFilter("investvarieties", "=", variety.getPkValue());
            boolean exists = QueryServiceHelper.exists("fbd_suretybill", new QFilter[]{qFilter});
            // Unreferenced varieties skip the comparison, so their flag may change freely.
            if (exists) {
                DynamicObject investVariety = QueryServiceHelper.queryOne("fbd_investvariety_surety", "islimitsurety", new QFilter[]{new QFilter("id", "=", variety.getPkValue()),});
                // Only a change fails: a stored false against an incoming true on a referenced
                // variety gives an error, while equal values pass.
                if(variety.getBoolean("islimitsurety") != investVariety.getBoolean("islimitsurety")){
                    this.addErrorMessage(extendedData, ResManager.loadKDString("该保证金品种已被引用，不允许修改“额度保证金”字段。", "InvestVarietiesSaveValidator_0", "tmc-fbd-business", new Object[0]));
                }
            }
        }
    }



}
