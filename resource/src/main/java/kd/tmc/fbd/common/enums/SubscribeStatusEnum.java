/*
 * Lists the subscription status codes stored for each scheme on a bill-pool entry. isSubFail and
 * isSubSuccess compare a stored code exactly, so null or any other text gives false.
 */
package kd.tmc.fbd.common.enums;

/**
 * 资金订阅：单据池分录上某个订阅方案的订阅状态
 */
public enum SubscribeStatusEnum {
    /** 未订阅：方案无效、已达上限或条件不匹配 */
    NOTSUB("notsub"),
    /** 订阅失败：取锁或发消息失败，下次消费重试 */
    SUBFAIL("subfail"),
    /** 订阅成功：已发消息 */
    SUBSUCCESS("subsuccess");

    private final String value;

    SubscribeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSubFail(String value) {
        return SUBFAIL.value.equals(value);
    }

    public static boolean isSubSuccess(String value) {
        return SUBSUCCESS.value.equals(value);
    }
}
