// Part of the host stand-in (no platform counterpart): the records of every entity, in memory.
// A reference field holds the referenced record; a load gives a copy in which each reference
// is the referenced record as it is stored now. A save of a partly loaded bill writes back only
// the fields it holds.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class Store {

    private static Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> CHANGED = new LinkedHashMap<>();
    private static long sequence = 100_000L;

    private Store() {
    }

    public static long newId() {
        return ++sequence;
    }

    public static DynamicObject create(String entity) {
        return new DynamicObject(Metadata.type(entity));
    }

    /** The key under which a pk is kept: numbers and numeric texts as a long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    public static Collection<DynamicObject> records(String entity) {
        return data.getOrDefault(entity, new LinkedHashMap<>()).values();
    }

    /** The entities that have stored records. */
    public static Set<String> entities() {
        return data.keySet();
    }

    public static boolean contains(String entity, Object pk) {
        return pk != null && data.getOrDefault(entity, Map.of()).containsKey(key(pk));
    }

    /** Stores the bill (a new one gets an id, as do its new entry rows) and returns its pk. */
    public static Object save(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        if (isEmptyPk(bill.getPkValue())) {
            bill.set("id", newId());
        }
        assignRowIds(bill);
        Map<Object, DynamicObject> table = data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Object pk = key(bill.getPkValue());
        DynamicObject stored = table.get(pk);
        if (stored == null) {
            table.put(pk, copy(bill));
        } else {
            for (String name : names(bill)) {
                stored.set(name, copyValue(bill.get(name)));
            }
        }
        CHANGED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(pk);
        Tables.write(entity, pk, table.get(pk));
        Push.linkSaved(bill);
        return bill.getPkValue();
    }

    public static boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = data.get(entity);
        boolean removed = table != null && table.remove(key(pk)) != null;
        if (removed) {
            CHANGED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(key(pk));
            Tables.write(entity, key(pk), null);
        }
        return removed;
    }

    /** A copy of the stored bill with its references resolved; null when it is not stored. */
    public static DynamicObject load(String entity, Object pk, Set<String> fields) {
        DynamicObject stored = pk == null ? null : data.getOrDefault(entity, Map.of()).get(key(pk));
        if (stored == null) {
            return null;
        }
        DynamicObject bill = resolve(copy(stored), 3);
        if (fields == null) {
            return bill;
        }
        DynamicObject part = new DynamicObject(bill.getDynamicObjectType());
        for (String name : names(bill)) {
            if ("id".equals(name) || fields.contains(name) || isEntryOf(bill.get(name), fields)) {
                part.set(name, bill.get(name));
            }
        }
        return part;
    }

    /** Loads every stored bill of the entity, each resolved, whole. */
    public static List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : new ArrayList<>(data.getOrDefault(entity, Map.of()).keySet())) {
            bills.add(load(entity, pk, null));
        }
        return bills;
    }

    /** The first segments of selector paths, the names a partial load keeps. */
    public static Set<String> heads(Collection<String> selector) {
        Set<String> heads = new LinkedHashSet<>();
        for (String path : selector) {
            for (String field : path.split(",")) {
                String name = field.trim().split("\\s+")[0];
                if (!name.isEmpty()) {
                    heads.add(name.split("\\.")[0]);
                }
            }
        }
        return heads;
    }

    private static boolean isEntryOf(Object value, Set<String> fields) {
        if (!(value instanceof DynamicObjectCollection)) {
            return false;
        }
        for (IDataEntityProperty property : ((DynamicObjectCollection) value).getDynamicObjectType().getProperties()) {
            if (!"id".equals(property.getName()) && fields.contains(property.getName())) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject resolve(DynamicObject bill, int depth) {
        for (String name : names(bill)) {
            Object value = bill.get(name);
            if (value instanceof DynamicObject && depth > 0) {
                DynamicObject ref = (DynamicObject) value;
                String refEntity = ref.getDynamicObjectType().getName();
                if (contains(refEntity, ref.getPkValue())) {
                    bill.set(name, resolve(copy(data.get(refEntity).get(key(ref.getPkValue()))), depth - 1));
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    resolve(row, depth);
                }
            }
        }
        return bill;
    }

    private static void assignRowIds(DynamicObject bill) {
        for (String name : names(bill)) {
            Object value = bill.get(name);
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (isEmptyPk(row.getPkValue())) {
                        row.set("id", newId());
                    }
                    row.set("seq", seq++);
                    assignRowIds(row);
                }
            }
        }
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** The names of the values a record holds. */
    public static List<String> names(DynamicObject bill) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            if (bill.containsProperty(property.getName())) {
                names.add(property.getName());
            }
        }
        return names;
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (String name : names(source)) {
            target.set(name, copyValue(source.get(name)));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            rows.forEach(row -> copy.add(copy(row)));
            return copy;
        }
        return value instanceof DynamicObject ? copy((DynamicObject) value) : value;
    }

    /** The records changed since the last call, by entity, as they are stored now. */
    public static Map<String, List<Object>> takeChanged() {
        Map<String, List<Object>> changed = new LinkedHashMap<>();
        CHANGED.forEach((entity, pks) -> changed.put(entity, new ArrayList<>(pks)));
        CHANGED.clear();
        return changed;
    }

    /** A copy of the whole store and of its change list, for a transaction to roll back to. */
    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Snapshot copy = new Snapshot();
        CHANGED.forEach((entity, pks) -> copy.changed.put(entity, new LinkedHashSet<>(pks)));
        data.forEach((entity, table) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((pk, bill) -> rows.put(pk, copy(bill)));
            copy.put(entity, rows);
        });
        return copy;
    }

    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        data = snapshot;
        CHANGED.clear();
        ((Snapshot) snapshot).changed.forEach((entity, pks) -> CHANGED.put(entity, new LinkedHashSet<>(pks)));
    }

    /** The records and the change list as they were when the snapshot was taken. */
    private static final class Snapshot extends LinkedHashMap<String, Map<Object, DynamicObject>> {
        private final Map<String, Set<Object>> changed = new LinkedHashMap<>();
    }

    public static void reset() {
        data = new LinkedHashMap<>();
        CHANGED.clear();
    }
}
