/*
 * Holds the single currency-rule code, assigncurrency, which getValue returns as stored text.
 */
package kd.tmc.fbd.common.enums;

/**
 * 投资模型币种规则：指定币种时，指定币种（currency）必录
 */
public enum CurrencyRuleEnum {
    ASSIGNCURRENCY("assigncurrency");

    private final String value;

    CurrencyRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
