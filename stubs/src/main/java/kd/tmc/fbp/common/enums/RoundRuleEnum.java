// Stand-in of the foundation library's rounding rule of an interest amount.
package kd.tmc.fbp.common.enums;

public enum RoundRuleEnum {
    rounded("rounded");

    private final String value;

    RoundRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
