/*
 * Holds the one time-convention code, trade_business, whose constant name matches its stored value
 * exactly.
 */
package kd.tmc.fbd.common.enums;

/**
 * 费用方案时间约定：按交易业务处理时，必须选择交易业务处理（businessprocess）
 */
public enum TimeConventionEnum {
    trade_business("trade_business");

    private final String value;

    TimeConventionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
