/*
 * Checks a subscription plan before it is enabled, using two independent tests that can both
 * report on the same bill. The subscribed count must not equal the maximum count, and the valid
 * date must not fall before a cutoff built from the day after now. The selector is built fresh, so
 * only the four listed fields are loaded.
 */
package kd.tmc.fbd.business.validate.subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;

/*
 * 订阅方案启用校验器
 */
public class SubscribeEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("enable");
        selectors.add("validdate");
        selectors.add("maxsubscribe");
        selectors.add("subscribenum");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Example: a maximum of 5 with 5 subscriptions fails, while a maximum of 5 with 3
            // subscriptions passes.
            if (bill.getInt("maxsubscribe") == bill.getInt("subscribenum")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u8ba2\u9605\u65b9\u6848\u7684\u5df2\u8ba2\u9605\u6b21\u6570\u7b49\u4e8e\u6700\u5927\u8ba2\u9605\u6b21\u6570\uff0c\u4e0d\u80fd\u542f\u7528\u3002", "SubscribeEnableValidator_0", "tmc-fbd-business", new Object[0]));
            }
            Date validDate = bill.getDate("validdate");
            // The cutoff is now moved forward one day and then passed through getDataFormat with
            // true. A valid date falling on today is therefore before the cutoff and is rejected.
            if (validDate.before(DateUtils.getDataFormat(DateUtils.getNextDay(new Date(), 1), true))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u8ba2\u9605\u65b9\u6848\u7684\u6709\u6548\u65e5\u671f\u5c0f\u4e8e\u5f53\u524d\u65f6\u95f4\uff0c\u4e0d\u80fd\u542f\u7528\u3002", "SubscribeEnableValidator_1", "tmc-fbd-business", new Object[0])));
            }
        }
    }

}
