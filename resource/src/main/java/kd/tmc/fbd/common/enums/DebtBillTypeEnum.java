/*
 * Lists the three kinds of debt bill a deposit can guarantee. SuretyBillHelper compares a row's
 * debt type against each value to choose the status column, and each name is the display label.
 */
package kd.tmc.fbd.common.enums;

/**
 * 保证金担保的债务单据类型，值为债务单据的实体编码
 */
public enum DebtBillTypeEnum {
    /** 信用证 */
    LC_LETTERCREDIT("lc_lettercredit", "信用证"),
    /** 应付票据 */
    CDM_PAYABLEBILL("cdm_payablebill", "应付票据"),
    /** 保函 */
    GM_LETTEROFGUARANTEE("gm_letterofguarantee", "保函");

    private final String value;
    private final String name;

    DebtBillTypeEnum(String value, String name) {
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
