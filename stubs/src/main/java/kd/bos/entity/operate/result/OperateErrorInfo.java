// Stand-in of the platform's message of an operation: the bill it is about, its text and level.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private Object pkValue;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public void setLevel(kd.bos.entity.validate.ErrorLevel level) {
        this.level = ErrorLevel.valueOf(level.name());
    }
}
