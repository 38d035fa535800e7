/*
 * Recomputes the revenue plan for each surety bill, one call per bill id, through
 * RevenuePlanCalHelper with the entity name fbd_suretybill and this operation's operationVariable.
 */
package kd.tmc.fbd.business.oppservice.surety;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbd.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 担保保函计算收益计划
 */
public class SuretyBillRevenuePlanService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            Long suretyBillId = dataEntity.getLong("id");
            RevenuePlanCalHelper.calRevenuePlan(suretyBillId, "fbd_suretybill", operationVariable);
        }
    }
}
