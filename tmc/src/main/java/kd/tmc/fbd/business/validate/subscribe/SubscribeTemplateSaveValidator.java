/*
 * Limits a subscription template to at most five trigger operations. subscribeop holds a
 * comma-separated list, and a save with more than five non-empty entries gets one error; an empty
 * value skips the check.
 */
package kd.tmc.fbd.business.validate.subscribe;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/*
 * 订阅模板保存校验器
 */
public class SubscribeTemplateSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 触发操作
            String subOps = data.getString("subscribeop");
            if (EmptyUtil.isNoEmpty(subOps)) {
                String[] opsArr = subOps.split(",");
                // Empty pieces between doubled commas are not counted, so "a,,b,c,d,e" counts five
                // and passes, while "a,b,c,d,e,f" counts six and fails.
                long opCount = Arrays.stream(opsArr).filter(o -> EmptyUtil.isNoEmpty(o)).count();
                if (opCount > 5) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("\u89e6\u53d1\u64cd\u4f5c\u6700\u591a\u9009\u62e95\u4e2a\uff0c\u8bf7\u68c0\u67e5\u3002", "SubscribeTemplateSaveValidator_0", "tmc-fbd-business", new Object[0]));
                }
            }
        }
    }

}
