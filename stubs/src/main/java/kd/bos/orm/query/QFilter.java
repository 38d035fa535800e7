// Stand-in of the platform's query filter: a field path, a compare operator and a value, with
// further filters joined by and/or. and/or change this filter in place and return it. The
// stand-in's store evaluates it against the stored records (host.Query).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A filter joined to another by and/or. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
