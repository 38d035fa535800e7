/*
 * Submit operation for surety bills. It follows the save service's flow: it normalizes amounts and
 * dates, collects issurety on/off ids into shared maps, writes them to the database once, writes
 * back the business ledger with true, and recalculates the revenue plan in beforeCommit. It also
 * records the full amount as initamount.
 */
package kd.tmc.fbd.business.oppservice.surety;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbd.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbd.common.helper.SuretyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 提交时回写授信和借款单的是否担保状态及业务台账
 */
public class SuretyBillSubmitService extends AbstractTmcBizOppService {
    /**
     * Holds the dotted path entry_credit.creditbillid, built with String.join.
     */
    private static final String CREDIT_ID_PROP = String.join(".", "entry_credit", "creditbillid");

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("suretybill");
        selector.add("surplusamount");
        selector.add("amount");
        selector.add("intdate");
        selector.add("expiredate");
        selector.add("entry_credit");
        selector.add("investvarieties");
        selector.add("creditbillid");
        selector.add("debtbillid");
        selector.add("debttype");
        selector.add("entry");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 反写授信和借款单的是否担保状态
        Map<String, List<Long>> isSuretyOnMap = new HashMap<>(16);
        // Filled by every bill in the loop, so SuretyHelper.writeBackToDB runs once for the whole
        // batch.
        Map<String, List<Long>> isSuretyOffMap = new HashMap<>(16);

        for (DynamicObject suretyBill : dynamicObjects) {
            suretyBill.set("surplusamount", suretyBill.getBigDecimal("amount"));
            suretyBill.set("intdate", DateUtils.truncateDate(suretyBill.getDate("intdate")));
            suretyBill.set("expiredate", DateUtils.truncateDate(suretyBill.getDate("expiredate")));
            // initamount takes the same value as surplusamount at submit: an amount of 500 sets
            // both to 500.
            suretyBill.set("initamount", suretyBill.getBigDecimal("amount"));
            // 修改是否担保
            SuretyHelper.writeBackIsSurety(suretyBill, isSuretyOnMap, isSuretyOffMap);
        }

        // 将是否担保状态写回数据库
        SuretyHelper.writeBackToDB(isSuretyOnMap, isSuretyOffMap);

        // 回写业务台账
        SuretyHelper.writeBackToBizBill(dynamicObjects, true);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The parent hook runs first, then each bill's revenue plan is rebuilt by id.
        super.beforeCommit(dataEntities);
        // 重新计算收益/还款计划
        for (DynamicObject dataEntity : dataEntities) {
            Long suretyBillId = dataEntity.getLong("id");
            RevenuePlanCalHelper.calRevenuePlan(suretyBillId, "fbd_suretybill", operationVariable);
        }
    }

}
