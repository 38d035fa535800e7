/*
 * Rebuilds the subscription operation rule set of each record's datasource. For each record it
 * gets the operations still subscribed, from SubscribeHelper with the datasource and record id,
 * and in its own new transaction deletes the "tmcSubsribe" rule set when none remain or saves it
 * with the remaining operations.
 */
package kd.tmc.fbd.business.oppservice.subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.tmc.fbd.common.helper.SubscribeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class SubscribeTemplateDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Datasource is added so process can read its id and number.
        List<String> selector = super.getSelector();
        selector.add("datasource");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject dataSource = dataEntity.getDynamicObject("datasource");

            // 判断当前订阅管理的字段注册
            Set<String> subScribeSet =
                SubscribeHelper.getSubscribeOps(dataSource.getString("id"), dataEntity.getLong("id"));

            // A new transaction per record commits each rule-set change separately; any throwable
            // marks it for rollback and is rethrown.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 当前不存在有效的订阅，必须删除
                    if (subScribeSet.size() == 0) {
                        OpBizRuleSetServiceHelper.deleteOpBizRuleSet(dataSource.getString("number"), "tmcSubsribe");
                    } else {
                        OpBizRuleSetServiceHelper.saveOpBizRuleSet(dataSource.getString("number"), "tmcSubsribe",
                            new ArrayList<>(subScribeSet));
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

    }
}
