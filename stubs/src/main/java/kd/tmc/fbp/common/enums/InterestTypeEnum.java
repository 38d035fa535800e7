// Stand-in of the foundation library's interest (rate) type: fixed, floating or range.
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed"),
    FLOAT("float"),
    RANGE("range");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
