/*
 * Save operation for surety bills. process first normalizes each bill: surplusamount is reset to
 * amount, and both dates go through DateUtils.truncateDate. SuretyHelper.writeBackIsSurety then
 * collects ids into two maps shared across all bills, those maps are written to the database in
 * one call, and the business ledger is written back with true. The revenue plan is recalculated in
 * beforeCommit, after process.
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
 * @Description 担保保函保存服务类
 * 功能说明：
 * 1、反写授信单和借款单的是否担保状态
 * 2、回写业务台账数据
 */
public class SuretyBillSaveService extends AbstractTmcBizOppService {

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
        // Both maps are filled across every bill before writeBackToDB runs, so the database write
        // happens once per batch rather than once per bill.
        Map<String, List<Long>> isSuretyOffMap = new HashMap<>(16);

        for (DynamicObject suretyBill : dynamicObjects) {
            // Saving resets the remaining amount to the full amount: with an amount of 1000,
            // surplusamount becomes 1000 whatever it held before.
            suretyBill.set("surplusamount", suretyBill.getBigDecimal("amount"));
            suretyBill.set("intdate", DateUtils.truncateDate(suretyBill.getDate("intdate")));
            suretyBill.set("expiredate", DateUtils.truncateDate(suretyBill.getDate("expiredate")));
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
        super.beforeCommit(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            // The revenue plan is computed from the stored bill by id, one call per bill, just
            // before the transaction commits.
            Long suretyBillId = dataEntity.getLong("id");
            RevenuePlanCalHelper.calRevenuePlan(suretyBillId, "fbd_suretybill", operationVariable);
        }
    }

}
