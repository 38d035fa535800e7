// Stand-in of the foundation library's authorization scope of a fund-org view: every user, or
// the users and roles assigned to it.
package kd.tmc.fbp.common.enums;

public enum CompanySysAuthScopeEnum {
    ALL("all", "全部"),
    AUTH("auth", "权限分配");

    private final String value;
    private final String name;

    CompanySysAuthScopeEnum(String value, String name) {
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
