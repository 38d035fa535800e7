// Stand-in of the foundation library's operation helper: runs a platform operation through the
// host, nested in the running one, with its options.
package kd.tmc.fbp.common.helper;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entity, Object[] billsOrPks,
                                              OperateOption option) {
        return Operations.execute(operateKey, entity, billsOrPks, option);
    }

    /** With throwOnError, a failed operation throws its messages. */
    public static OperationResult execOperate(String operateKey, String entity, Object[] billsOrPks,
                                              OperateOption option, boolean throwOnError) {
        OperationResult result = Operations.execute(operateKey, entity, billsOrPks, option);
        if (throwOnError && !result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, DynamicObject[] bills,
                                                          OperateOption option) {
        return Operations.execute(operateKey, entity, bills, option);
    }

    /** The messages of a result, one a line (the host joins them into the result's message). */
    public static String decodeErrorMsg(OperationResult result) {
        return result.getMessage() == null ? "" : result.getMessage();
    }
}
