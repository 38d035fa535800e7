// Stand-in of the foundation library's property types that the property picker filters by (the
// values of an entity map row's combo proptype, besides "all").
package kd.tmc.fbp.common.enums;

public enum EntityPropTypeEnum {
    BASEDATA("basedata", "基础资料"),
    BILL("bill", "单据"),
    LONG("long", "整数"),
    STRING("string", "文本");

    private final String value;
    private final String name;

    EntityPropTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The type with that value; null for an unknown value. */
    public static EntityPropTypeEnum getEnum(String value) {
        for (EntityPropTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
