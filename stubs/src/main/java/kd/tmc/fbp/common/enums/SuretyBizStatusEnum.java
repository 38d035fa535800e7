// Stand-in of the foundation library's business status of a surety bill.
package kd.tmc.fbp.common.enums;

public enum SuretyBizStatusEnum {
    SURETY_ING("surety_ing", "存入中"),
    SURETY_DONE("surety_done", "已存入"),
    SURETY_PART("surety_part", "部分存出"),
    SURETY_END("surety_end", "已存出");

    private final String value;
    private final String name;

    SuretyBizStatusEnum(String value, String name) {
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
