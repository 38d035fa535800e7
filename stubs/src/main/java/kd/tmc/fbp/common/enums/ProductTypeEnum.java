// Stand-in of the foundation library's product types: each is a product-type base data record
// (its id and number) and the business bill it stands for (entity and form).
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    LC_LETTER("2001", "LC001", "开证", "lc_lettercredit", "lc_lettercredit"),
    LC_RECEIPT("2002", "LC002", "收证", "lc_receipt", "lc_receipt"),
    LC_ARRIVAL("2003", "LC003", "到单", "lc_arrival", "lc_arrival"),
    LC_PRESENT("2004", "LC004", "交单", "lc_present", "lc_present"),
    LC_FORFAIT("2005", "LC005", "福费廷", "lc_forfaiting", "lc_forfaiting"),
    LOANBILL_B_L("1001", "CFM001", "银行借款借据", "cfm_loanbill", "cfm_loanbill_b_l"),
    LOANBILL_BOND("3001", "BDIM001", "债券发行", "cfm_loanbill", "cfm_loanbill_bond"),
    CREDITLIMIT("1002", "CFM002", "授信额度", "cfm_creditlimit", "cfm_creditlimit"),
    CDM_PAYABLEBILL("4001", "CDM001", "应付票据", "cdm_payablebill", "cdm_payablebill"),
    GM_LETTEROFGUARANTEE("5001", "GM001", "保函", "gm_letterofguarantee", "gm_letterofguarantee");

    private final String id;
    private final String value;
    private final String name;
    private final String entity;
    private final String formId;

    ProductTypeEnum(String id, String value, String name, String entity, String formId) {
        this.id = id;
        this.value = value;
        this.name = name;
        this.entity = entity;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getEntity() {
        return entity;
    }

    public String getFormId() {
        return formId;
    }

    /** The product type of a base data record's id, or null. */
    public static ProductTypeEnum getEnumById(String id) {
        for (ProductTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    /** The product type of a base data record's number, or null. */
    public static ProductTypeEnum getEnumByValue(String value) {
        for (ProductTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** The product type whose business bill has the form, or null. */
    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}
