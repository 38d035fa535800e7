// Part of the host stand-in (no platform counterpart): evaluates QFilters against the stored
// records and builds query rows. A path runs through references (currency.id) and entry rows
// (entry.debtbillid); a query that selects entry fields gives one row per entry row.
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.login.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Filters and lists the records that Store holds in memory: find and query walk Store.loadAll and
 * keep each record that matches passes. matches tests a QFilter's own comparison, then folds in
 * its nested filters one by one with and/or, in order and with no precedence between them. values
 * follows a dotted path through references and entry collections. When a query selects an entry
 * field, each entry row is bound by its entry name, so the filters, the selected fields and the
 * order-by all read that same row. Comparison first turns a record into its pk, then orders
 * booleans, numbers, dates and finally text.
 */
public final class Query {

    private Query() {
    }

    /** The stored bills of the entity that pass every filter, loaded whole. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : Store.loadAll(entity)) {
            if (matches(bill, filters, new HashMap<>())) {
                found.add(bill);
            }
        }
        return found;
    }

    public static boolean matches(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(bill, filter, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject bill, QFilter filter, Map<String, DynamicObject> rows) {
        boolean result = test(values(bill, filter.getProperty(), rows), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests()) {
            boolean next = matches(bill, nest.getFilter(), rows);
            result = "and".equals(nest.getOp()) ? result && next : result || next;
        }
        return result;
    }

    /** The values a path reaches: one, or one an entry row when no row is bound. */
    public static List<Object> values(DynamicObject bill, String path, Map<String, DynamicObject> rows) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = bill.get(head);
        if (dot < 0) {
            return Collections.singletonList(value);
        }
        String rest = path.substring(dot + 1);
        if (value instanceof DynamicObjectCollection) {
            if (rows.containsKey(head)) {
                return values(rows.get(head), rest, rows);
            }
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                all.addAll(values(row, rest, rows));
            }
            return all;
        }
        return value instanceof DynamicObject ? values((DynamicObject) value, rest, rows)
            : Collections.singletonList(null);
    }

    private static boolean test(List<Object> candidates, String cp, Object target) {
        if (candidates.isEmpty()) {
            // A path through an entry without rows reaches no value: only "is null" holds.
            return "is null".equals(cp);
        }
        for (Object value : candidates) {
            if (test(value, cp, target)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object value, String cp, Object target) {
        if ((cp.startsWith("<") && !"<>".equals(cp) || cp.startsWith(">")) && (isBlank(value) || isBlank(target))) {
            // As in a database: an order comparison with a missing (unset) side is false.
            return false;
        }
        switch (cp) {
            case "=":
                return same(value, target);
            case "!=":
            case "<>":
                return !same(value, target);
            case ">":
                return compare(value, target) > 0;
            case ">=":
                return compare(value, target) >= 0;
            case "<":
                return compare(value, target) < 0;
            case "<=":
                return compare(value, target) <= 0;
            case "in":
                return in(value, target);
            case "not in":
                return !in(value, target);
            case "like":
                return like(value, target);
            case "not like":
                return !like(value, target);
            case "is null":
                return isBlank(value);
            case "is not null":
                return !isBlank(value);
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    private static boolean in(Object value, Object target) {
        for (Object item : items(target)) {
            if (same(value, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object target) {
        List<Object> items = new ArrayList<>();
        if (target instanceof Collection) {
            items.addAll((Collection<?>) target);
        } else if (target != null && target.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(target); i++) {
                items.add(Array.get(target, i));
            }
        } else {
            items.add(target);
        }
        return items;
    }

    private static boolean like(Object value, Object target) {
        String regex = Pattern.quote(String.valueOf(target)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return value != null && Pattern.compile(regex, Pattern.DOTALL).matcher(plain(value).toString()).matches();
    }

    private static boolean isBlank(Object value) {
        Object plain = plain(value);
        // An entry without rows is null.
        return plain == null || plain.toString().trim().isEmpty()
            || value instanceof Collection && ((Collection<?>) value).isEmpty()
            || (value instanceof DynamicObject && number(plain) != null && number(plain).signum() == 0);
    }

    /** A reference compares by its pk; an unset value as blank. */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static boolean same(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            // The platform keeps an unset field as blank text or zero.
            return other == null || other.toString().trim().isEmpty()
                || (number(other) != null && number(other).signum() == 0);
        }
        return compare(a, b) == 0;
    }

    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    private static long time(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return DateUtils.parseDate(value).getTime();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    /**
     * Query rows of the entity: each selected path ("currency.id", "entry.amt as amt") is a field
     * of the row; a reference gives its pk. orderBy is "field [desc], ..."; top below 0 takes all.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : Store.loadAll(entity)) {
            String entry = entryOf(bill, fields);
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                : new ArrayList<>(bill.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = new HashMap<>();
                if (entryRow != null) {
                    bound.put(entry, entryRow);
                }
                if (!matches(bill, filters, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    Object value = entryRow == null && isEntryPath(bill, field[0]) ? null
                        : plain(values(bill, field[0], bound).stream().filter(v -> v != null).findFirst().orElse(null));
                    row.set(field[1], value);
                }
                rows.add(new Object[]{row, bill, bound});
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) row[0]);
        }
        return result;
    }

    private static boolean isEntryPath(DynamicObject bill, String path) {
        return path.contains(".") && bill.get(path.substring(0, path.indexOf('.'))) instanceof DynamicObjectCollection;
    }

    private static String entryOf(DynamicObject bill, List<String[]> fields) {
        for (String[] field : fields) {
            if (isEntryPath(bill, field[0])) {
                return field[0].substring(0, field[0].indexOf('.'));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Object[]> next = (x, y) -> compare(
                values((DynamicObject) x[1], words[0], (Map<String, DynamicObject>) x[2]).get(0),
                values((DynamicObject) y[1], words[0], (Map<String, DynamicObject>) y[2]).get(0));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }
}
