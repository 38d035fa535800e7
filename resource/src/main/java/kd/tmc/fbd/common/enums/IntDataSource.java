/*
 * Holds the single data-source code, settleint, that tags a settle-interest bill pushed from a
 * release bill.
 */
package kd.tmc.fbd.common.enums;

/**
 * 结算收益单（fbd_surety_settleint）的数据来源
 */
public enum IntDataSource {
    // 由作为收益的解除单下推生成
    SETTLEINT("settleint");

    private final String value;

    IntDataSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
