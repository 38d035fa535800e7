// Stand-in of the foundation library's error codes.
package kd.tmc.fbp.common.errorcode;

public enum TmcErrorCode {
    COMMON("tmc.common");

    private final String code;

    TmcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
