/*
 * Holds the single revenue-type code for batch revenue bills, with its stored code and display
 * name read through the getters.
 */
package kd.tmc.fbd.common.enums;

/**
 * 保证金收益（结息）批量单的收益类型
 */
public enum RevenueTypeEnum {
    /** 收益 */
    REVENUE("revenue", "收益");

    private final String value;
    private final String name;

    RevenueTypeEnum(String value, String name) {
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
