/*
 * Blocks deletion of fund-organization views. For each entity in the batch it reads the id, and
 * when CompanySysViewHelper.idDefaultViewId reports it as the default view, it attaches a
 * localized error to that entity only. The other entities in the batch are still checked.
 */
package kd.tmc.fbd.business.validate.companysysview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbd.common.helper.CompanySysViewHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 资金组织视图删除校验器
 */
public class CompanySysViewDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // 如果是默认视图，删除时报错
            if (CompanySysViewHelper.idDefaultViewId(data.getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("资金组织默认视图不允许删除。", "CompanySysViewDeleteValidator_0", "tmc-fbd-business", new Object[0]));
            }
        }
    }
}
