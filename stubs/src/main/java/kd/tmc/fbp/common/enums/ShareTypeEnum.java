// Stand-in of the foundation library's cost-sharing types of a fee ("1" and "2" are the
// effective-rate and straight-line sharing).
package kd.tmc.fbp.common.enums;

public enum ShareTypeEnum {
    NOTSHARE("0", "不摊销");

    private final String value;
    private final String name;

    ShareTypeEnum(String value, String name) {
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
