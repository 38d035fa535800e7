// Stand-in of the foundation library's day-count basis of an interest calculation.
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_actual("actual_actual", "实际天数/实际天数"),
    Actual_360("actual_360", "实际天数/360"),
    Actual_365("actual_365", "实际天数/365"),
    Thirty_360("30_360", "30/360");

    private final String value;
    private final String name;

    BasisEnum(String value, String name) {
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
