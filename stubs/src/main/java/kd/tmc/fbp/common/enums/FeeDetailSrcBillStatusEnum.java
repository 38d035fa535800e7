// Stand-in of the foundation library's status of a fee detail row's source bill.
package kd.tmc.fbp.common.enums;

public enum FeeDetailSrcBillStatusEnum {
    AUDIT("audit", "已审核"),
    NOAUDIT("noaudit", "未审核");

    private final String value;
    private final String name;

    FeeDetailSrcBillStatusEnum(String value, String name) {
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
