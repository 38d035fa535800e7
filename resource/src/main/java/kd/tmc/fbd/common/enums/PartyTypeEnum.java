package kd.tmc.fbd.common.enums;

/**
 * 交易对手的参与方类型: the value is the base data entity that the counterparty's party refers to.
 */
public enum PartyTypeEnum {
    bd_customer("客户"),
    bd_supplier("供应商"),
    bd_finorginfo("金融机构"),
    tbd_bourse("交易所"),
    fbd_other("其他");

    private final String name;

    PartyTypeEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }
}
