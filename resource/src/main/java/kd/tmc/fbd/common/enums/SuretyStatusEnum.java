/*
 * Lists the two guarantee statuses of a debt row. SuretyBillHelper returns these codes from
 * getActDebtBizStatus, and getAndSetDebtBillStatus treats only settled as cleared.
 */
package kd.tmc.fbd.common.enums;

/**
 * 保证金担保的债务单据的担保状态（分录 suretystatus）
 */
public enum SuretyStatusEnum {
    /** 担保中：债务尚在保证金担保之下 */
    GUARANTING("guaranting", "担保中"),
    /** 已结清：债务已还清，不再需要担保 */
    SETTLED("settled", "已结清");

    private final String value;
    private final String name;

    SuretyStatusEnum(String value, String name) {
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
