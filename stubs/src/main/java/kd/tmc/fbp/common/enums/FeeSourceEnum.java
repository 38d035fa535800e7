// Stand-in of the foundation library's source of a fee bill.
package kd.tmc.fbp.common.enums;

public enum FeeSourceEnum {
    BIZPATCH("bizpatch", "业务补录"),
    BATCHINPUT("batchinput", "批量录入");

    private final String value;
    private final String name;

    FeeSourceEnum(String value, String name) {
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
