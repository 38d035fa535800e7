// Stand-in of the foundation library's bill status: the platform's codes A, B and C.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isAudit(String value) {
        return AUDIT.value.equals(value);
    }

    public static boolean isSubmit(String value) {
        return SUBMIT.value.equals(value);
    }
}
