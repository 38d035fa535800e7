// Stand-in of the foundation library's term (tenor) of a reference rate: the stored value is
// the constant's name, the name is what a rate's number and tree label show.
package kd.tmc.fbp.common.enums;

public enum RateTermEnum {
    ON("隔夜"),
    W1("1周"),
    W2("2周"),
    M1("1个月"),
    M3("3个月"),
    M6("6个月"),
    M9("9个月"),
    Y1("1年"),
    Y2("2年"),
    Y3("3年"),
    Y5("5年");

    private final String name;

    RateTermEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The name of the term stored as the value; null for a value that is no term. */
    public static String getName(String value) {
        for (RateTermEnum term : values()) {
            if (term.name().equals(value)) {
                return term.name;
            }
        }
        return null;
    }
}
