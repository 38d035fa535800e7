// Stand-in of the foundation library's rate-reset method (the project names only "no adjustment").
package kd.tmc.fbp.common.enums;

public enum RateResetEnum {
    noadjust("noadjust");

    private final String value;

    RateResetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
