// Stand-in of the foundation library's business exception: an error code and the message shown.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

public class TmcBizException extends KDBizException {

    private final TmcErrorCode errorCode;

    public TmcBizException(TmcErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public TmcErrorCode getErrorCode() {
        return errorCode;
    }
}
