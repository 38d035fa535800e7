// Stand-in of the foundation library's treasury applications, by app code.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    CFM("cfm", "企业融资");

    private final String value;
    private final String name;

    TmcAppEnum(String value, String name) {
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
