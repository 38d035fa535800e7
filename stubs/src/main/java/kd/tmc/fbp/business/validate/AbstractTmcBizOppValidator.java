// Stand-in of the foundation library's operation validator base. The host hands it the bills
// of the operation; a bill with an error message drops out of the operation.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.ErrorLevel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Set<Integer> failedIndexes = new LinkedHashSet<>();

    /** The fields, besides the id, that the validator reads from the bills. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message, level));
        if (level != ErrorLevel.Warning) {
            failedIndexes.add(dataEntity.getDataEntityIndex());
        }
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /** Called by the host before validate. */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public Set<Integer> getFailedIndexes() {
        return failedIndexes;
    }
}
