/*
 * Holds the one deduction repayment way, repaying from the deposit's interest, as a stored code
 * plus its display name.
 */
package kd.tmc.fbd.common.enums;

/**
 * 保证金抵扣还款方式
 */
public enum DeductTypeEnum {
    /** 孳息偿还：以保证金孳息偿还 */
    INTEREST_REPAY("interestrepay", "孳息偿还");

    private final String value;
    private final String name;

    DeductTypeEnum(String value, String name) {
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
