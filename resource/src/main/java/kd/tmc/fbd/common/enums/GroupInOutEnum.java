package kd.tmc.fbd.common.enums;

/**
 * 集团内/集团外: whether a shareholder row of a company's management properties is an org of the
 * group (picked through the org F7) or an outside party (typed by name).
 */
public enum GroupInOutEnum {
    INGROUP("ingroup", "集团内"),
    OUTGROUP("outgroup", "集团外");

    private final String value;
    private final String name;

    GroupInOutEnum(String value, String name) {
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
