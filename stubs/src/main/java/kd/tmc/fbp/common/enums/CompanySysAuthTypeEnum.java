// Stand-in of the foundation library's kind of a fund-org view authorization: a user or a role.
package kd.tmc.fbp.common.enums;

public enum CompanySysAuthTypeEnum {
    USER("user", "用户"),
    ROLE("role", "角色");

    private final String value;
    private final String name;

    CompanySysAuthTypeEnum(String value, String name) {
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
