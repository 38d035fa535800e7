/*
 * Audit operation for surety bills: it sets each bill's bizstatus to the SURETY_DONE value, and
 * SuretyBillUnAuditService sets it back to SURETY_ING.
 */
package kd.tmc.fbd.business.oppservice.surety;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;

/**
 * @Description 担保保函审核更新台账状态
 */
public class SuretyBillAuditService extends AbstractTmcBizOppService {

    /**
     * Adds the status and entry fields to the loaded properties so the entities passed to process
     * carry them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("entry");
        selector.add("suretystatus");
        selector.add("debttype");
        selector.add("debtbillid");
        selector.add("entry.credit");
        selector.add("entry.debtbillno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject suretyBill : dataEntities) {
            suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_DONE.getValue());
        }
    }
}
