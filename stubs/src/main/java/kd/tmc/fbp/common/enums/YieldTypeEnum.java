// Stand-in of the foundation library's role of a yield curve in a price rule: discount or
// reference curve.
package kd.tmc.fbp.common.enums;

public enum YieldTypeEnum {
    disc("disc"),
    ref("ref");

    private final String value;

    YieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
