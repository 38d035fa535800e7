/*
 * Merges the operations already subscribed for each entity's data source with the comma-separated
 * list in its subscribeop field, and saves the union as that data source's operation rule set.
 * Each entity's save runs in its own new transaction. A failure rolls back only that save and is
 * rethrown, which stops the loop for the remaining entities.
 */
package kd.tmc.fbd.business.oppservice.subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.tmc.fbd.common.helper.SubscribeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SubscribeTemplateSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject dataSource = dataEntity.getDynamicObject("datasource");
            Set<String> subScribeSet = SubscribeHelper.getSubscribeOps(dataSource.getString("id"), dataEntity.getLong("id"));
            String subScribeOps = dataEntity.getString("subscribeop");
            // Empty pieces are dropped, so "a,,b" adds only a and b, and the Set ignores
            // operations that are already subscribed.
            subScribeSet.addAll(Arrays.stream(subScribeOps.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList()));
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    OpBizRuleSetServiceHelper.saveOpBizRuleSet(dataSource.getString("number"), "tmcSubsribe", new ArrayList<>(subScribeSet));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }
}
