// Stand-in of the foundation library's relation between two bills of an entity map: which side's
// header or entry holds the other side's id (the values of the combo billrelationtype).
package kd.tmc.fbp.common.enums;

public enum BillRelationTypeEnum {
    H2H_SID("h2h_sid", "目标实体包含源实体属性(单据头->单据头)"),
    H2H_TID("h2h_tid", "源实体包含目标实体属性(单据头->单据头)"),
    H2E_SID("h2e_sid", "目标实体包含源实体属性(单据头->分录)"),
    E2H_TID("e2h_tid", "源实体包含目标实体属性(分录->单据头)");

    private final String value;
    private final String name;

    BillRelationTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isH2H_SID(String value) {
        return H2H_SID.value.equals(value);
    }

    public static boolean isH2H_TID(String value) {
        return H2H_TID.value.equals(value);
    }

    public static boolean isH2E_SID(String value) {
        return H2E_SID.value.equals(value);
    }

    public static boolean isE2H_TID(String value) {
        return E2H_TID.value.equals(value);
    }
}
