// Stand-in of the foundation library's interest type: a fixed rate, or one that floats on a
// reference rate.
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed", "固定利率"),
    FLOAT("float", "浮动利率");

    private final String value;
    private final String name;

    InterestTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
