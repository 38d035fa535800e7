// Stand-in of the foundation library's interest calculation method: interest on the whole
// principal over the period, or on each day's balance.
package kd.tmc.fbp.common.enums;

public enum IntCalMethodEnum {
    totalcallint("totalcallint"),
    daycalint("daycalint");

    private final String value;

    IntCalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
