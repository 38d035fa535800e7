/*
 * Checks each async task in a batch before manual execution, reading its "status" field and
 * attaching a localized error to that record through the inherited addErrorMessage. Records are
 * checked one by one, so a blocked record does not stop the rest of the batch from being checked.
 */
package kd.tmc.fbd.business.validate.async;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Blocks manual execution for statuses 3, 2 and 5, each with its own message. Any other status,
 * including null or empty, passes. At most one of the checks can match.
 */
public class AsyncTaskManualExecValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException{
        for(ExtendedDataEntity dataEntity: dataEntities){
            DynamicObject task = dataEntity.getDataEntity();
            String status = task.getString("status");
            // Putting the constant first lets a null status fall through without a
            // NullPointerException.
            if("3".equals(status)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("状态为成功，不能再执行，请确认是否需要执行，如需要请先修改任务状态。", "AsyncTaskManualExecValidator_0", "tmc-fbd-business", new Object[0]));
            }
            if("2".equals(status)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("状态为执行中，不能再执行，请确认是否需要执行，如需要请先修改任务状态。", "AsyncTaskManualExecValidator_1", "tmc-fbd-business", new Object[0]));
            }
            // Each message is loaded by its own resource key from the tmc-fbd-business project, so
            // each blocked status keeps separate translatable text.
            if("5".equals(status)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("状态为终止，不能再执行，请确认是否需要执行，如需要请先修改任务状态。", "AsyncTaskManualExecValidator_2", "tmc-fbd-business", new Object[0]));
            }
        }
    }
}
