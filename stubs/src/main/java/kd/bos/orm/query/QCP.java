// Stand-in of the platform's compare operators of a QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
