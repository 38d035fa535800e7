/*
 * Lists the two revenue ways. RevenuePlanCalHelper compares a bill's revenueway with these codes:
 * stage plans split at month ends, and norevenue bills get no plan rows at all.
 */
package kd.tmc.fbd.common.enums;

/**
 * 保证金收益方式
 */
public enum RevenueWayEnum {
    /** 固定频率收益：按期产生收益 */
    STAGE("stage", "固定频率收益"),
    /** 无收益 */
    NOREVENUE("norevenue", "无收益");

    private final String value;
    private final String name;

    RevenueWayEnum(String value, String name) {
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
