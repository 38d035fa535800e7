// Stand-in of the platform's upgrade result: success (by default), the level a failure is
// reported at and the error text.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;
    private String el;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
