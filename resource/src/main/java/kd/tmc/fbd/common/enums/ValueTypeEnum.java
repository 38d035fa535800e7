package kd.tmc.fbd.common.enums;

/**
 * 网银报文字段类型 (combo fieldtype): text, money, date, count or sum, serial number.
 */
public enum ValueTypeEnum {
    TP_TEXT("text", "文本"),
    TP_MONEY("money", "金额"),
    TP_DATE("date", "日期"),
    TP_COUNT("count", "汇总"),
    TP_SERIALNUM("serialnum", "序号");

    private final String value;
    private final String name;

    ValueTypeEnum(String value, String name) {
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
