package kd.tmc.fbd.common.enums;

/**
 * 网银报文字段取值方式: a message field takes its value from a formula over the source bill's
 * fields, or is a fixed value.
 */
public enum GetValueTypeEnum {
    SOURCE_BILL_FIELD("sourcebillfield", "源单字段"),
    FIXED_VALUE("fixedvalue", "固定值");

    private final String value;
    private final String name;

    GetValueTypeEnum(String value, String name) {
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
