// Stand-in of the foundation library's surety release type: a release with no expiry date, one
// before the expiry date, or one at or after it.
package kd.tmc.fbp.common.enums;

public enum SuretyReleaseTypeEnum {
    CURRENT("current", "活期释放"),
    INADVANCE("inadvance", "提前释放"),
    EXPIRE("expire", "到期释放");

    private final String value;
    private final String name;

    SuretyReleaseTypeEnum(String value, String name) {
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
