/*
 * Stops the fill operation on a date axis unless both period and num hold a value. Each entity
 * missing either one, as judged by EmptyUtil.isEmpty, gets a localized error, and the rest of the
 * batch is still checked.
 */
package kd.tmc.fbd.business.validate.dateaxis;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 日期轴填充校验器
 */
public class DateAxisFillValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dateAxis = dataEntity.getDataEntity();
            if (EmptyUtil.isEmpty(dateAxis.get("period")) || EmptyUtil.isEmpty(dateAxis.get("num"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("个数和时间间隔为空。", "DateAxisFillValidator_0", "tmc-fbd-business", new Object[0]));
            }
        }
    }
}
