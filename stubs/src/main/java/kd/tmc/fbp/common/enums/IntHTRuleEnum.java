// Stand-in of the foundation library's head and tail rule of the interest days.
package kd.tmc.fbp.common.enums;

public enum IntHTRuleEnum {
    headnotail("headnotail");

    private final String value;

    IntHTRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
