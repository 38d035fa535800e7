// Stand-in of the foundation library's investment type of an investment variety; a structured
// deposit earns a range yield.
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    structdeposit("structdeposit");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isStructure(String value) {
        return structdeposit.value.equals(value);
    }
}
