/*
 * Unaudit operation for surety bills: it sets each bill's bizstatus back to the SURETY_ING value,
 * reversing the audit service.
 */
package kd.tmc.fbd.business.oppservice.surety;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;

/**
 * @Description 担保保函反审核更新台账状态
 */
public class SuretyBillUnAuditService extends AbstractTmcBizOppService {

    /**
     * Loads the status and entry fields so the entities passed to process carry them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("entry");
        selector.add("suretystatus");
        selector.add("debttype");
        selector.add("debtbillid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject suretyBill : dataEntities) {
            suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_ING.getValue());
        }
    }
}
