// Stand-in of the foundation library's operation service base: the hooks the host runs in order
// (process, beforeCommit, the standard action, afterProcess; handlerException on a failure).
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    protected Map<String, String> operationVariable = new HashMap<>();
    private String entityKey;
    private String operateKey;
    private OperationResult operationResult;

    /** The fields, besides the id, that the service reads from the bills. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /** Called by the host before process. */
    public void setContext(String entityKey, String operateKey, OperateOption option, OperationResult result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationVariable = option.getVariables();
        this.operationResult = result;
    }
}
