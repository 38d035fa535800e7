/*
 * Names the pay-bill and receipt-bill entity codes as stored strings returned by getValue.
 */
package kd.tmc.fbd.common.enums;

/**
 * 其他应用的单据实体编码
 */
public enum FbdEntityEnum {
    CAS_PAYBILL("cas_paybill"),
    CAS_RECBILL("cas_recbill");

    private final String value;

    FbdEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
