// Stand-in of the platform's operation of a form: its key.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractOperate {

    private final String operateKey;
    private final Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's parameters, such as the entryId of an entry operation. */
    public Map<String, Object> getParameter() {
        return parameter;
    }
}
