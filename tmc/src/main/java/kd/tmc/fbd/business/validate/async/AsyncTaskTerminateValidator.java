/*
 * Checks each async task in a batch before termination and attaches one shared localized error to
 * every record whose "status" is rejected, leaving the others untouched.
 */
package kd.tmc.fbd.business.validate.async;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Termination is rejected only for status 3 or 5. Status 2 and any other value, including null,
 * pass.
 */
public class AsyncTaskTerminateValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException{
        for(ExtendedDataEntity dataEntity: dataEntities){
            DynamicObject task = dataEntity.getDataEntity();
            String status = task.getString("status");
            // Constant-first equals lets a null status pass without a NullPointerException; status
            // "2" matches neither test and gets no message.
            if("3".equals(status) || "5".equals(status)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("成功或终止消状态, 不能终止。", "AsyncTaskTerminateValidator_0", "tmc-fbd-business", new Object[0]));
            }
        }
    }
}
