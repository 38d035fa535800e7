// Stand-in of the foundation library's business types of an entity map (the values of the
// combo biztype): which business the mapped bills take part in.
package kd.tmc.fbp.common.enums;

public enum BizRangeTypeEnum {
    PAY("pay", "付款"),
    REFUND("refund", "退款"),
    ATTACHMENT("attachment", "附件");

    private final String value;
    private final String name;

    BizRangeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isAttachment(String value) {
        return ATTACHMENT.value.equals(value);
    }

    /** The name of the type with that value; null for an unknown value. */
    public static String getNameByVal(String value) {
        for (BizRangeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return null;
    }
}
