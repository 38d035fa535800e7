// Stand-in of the foundation library's enable state of base data: the platform's codes 1 and 0.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    ENABLE("1", "可用"),
    DISABLE("0", "禁用");

    private final String value;
    private final String name;

    BaseEnableEnum(String value, String name) {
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
