// Stand-in of the foundation library's counterparty types: the entity the counterparty is of.
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    FINORGINFO("bd_finorginfo", "金融机构");

    private final String value;
    private final String name;

    OppUnitTypeEnum(String value, String name) {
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
