// Stand-in of the foundation library's source of a surety release: a plain release of the
// surety, or a deduction that repays the debt (principal, or principal and interest) from it.
package kd.tmc.fbp.common.enums;

public enum ReleaseSourceEnum {
    SURETY("surety", "保证金存出"),
    REPAY("repay", "抵扣还款"),
    INTEREST_REPAY("interestrepay", "抵扣付息还款");

    private final String value;
    private final String name;

    ReleaseSourceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** Whether the release is a deduction that repays the debt. */
    public static boolean isRepayAll(String value) {
        return REPAY.value.equals(value) || INTEREST_REPAY.value.equals(value);
    }

    public static boolean isSurety(String value) {
        return SURETY.value.equals(value);
    }
}
