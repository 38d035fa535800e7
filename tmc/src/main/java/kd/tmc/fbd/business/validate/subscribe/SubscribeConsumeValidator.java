/*
 * Stops a bill from being consumed by a subscription a second time: every bill whose issubscribe
 * flag is already set gets one error, and all others pass.
 */
package kd.tmc.fbd.business.validate.subscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/*
 * 订阅消费校验器
 */
public class SubscribeConsumeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The list is built from scratch instead of from the parent's selector, so only these
        // fields are loaded for the operation.
        List<String> selectors = new ArrayList<>();
        selectors.add("issubscribe");
        selectors.add("datasource");
        selectors.add("billno");
        selectors.add("billid");
        selectors.add("msg");
        selectors.add("msg_tag");
        selectors.add("operatekey");
        selectors.add("entryentity");
        selectors.add("e_subscribe");
        selectors.add("e_subscribestatus");
        selectors.add("e_msg");
        selectors.add("operatenum");
        selectors.add("billstatus");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only this flag is tested; the other selected fields are loaded but not read here.
            if (bill.getBoolean("issubscribe")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u5355\u636e\u5df2\u88ab\u8ba2\u9605\u6d88\u8d39\uff0c\u4e0d\u80fd\u518d\u6b21\u6d88\u8d39\u3002", "SubscribeConsumeValidor_0", "tmc-fbd-business", new Object[0]));
            }
        }
    }

}
