// Stand-in of the platform's answer of the org service.
package kd.bos.org.model;

public class OrgApiResult {

    private final boolean success;
    private final String errorMsg;

    public OrgApiResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
