// Stand-in of the foundation library's interest calculation method (the project names only the
// calculation on the whole principal over the period).
package kd.tmc.fbp.common.enums;

public enum IntCalMethodEnum {
    totalcallint("totalcallint");

    private final String value;

    IntCalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isExist(String value) {
        for (IntCalMethodEnum method : values()) {
            if (method.value.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
