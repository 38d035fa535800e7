// Part of the host stand-in (no platform counterpart): on the platform a default setting
// (tbd_defaultset) and a price rule (md_pricerule) are kept in the tables that the project's SQL
// reads (formplugin's schema.sql). The store keeps them in memory, so a save or delete of one
// writes or removes its rows in those tables of the in-memory database as well.
package host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class Tables {

    private static final DBRoute ROUTE = new DBRoute("tmc");

    private Tables() {
    }

    /** Writes the rows of the record as stored now; a null record (deleted) only removes them. */
    static void write(String entity, Object pk, DynamicObject stored) {
        if ("tbd_defaultset".equals(entity)) {
            run("delete from T_Tbd_Default_SubEntrys where FEntryId in (select FEntryId from T_Tbd_Default_Entrys where FId = ?)", pk);
            run("delete from T_Tbd_Default_Entrys where FId = ?", pk);
            run("delete from T_Tbd_Default where FId = ?", pk);
            if (stored != null) {
                run("insert into T_Tbd_Default (FId) values (?)", pk);
                for (DynamicObject entry : rows(stored, "entrys")) {
                    Object entryId = Store.key(entry.getPkValue());
                    run("insert into T_Tbd_Default_Entrys (FEntryId, FId, FTradeTypeId) values (?, ?, ?)", entryId, pk, id(entry, "tradetype"));
                    for (DynamicObject sub : rows(entry, "subentrys")) {
                        run("insert into T_Tbd_Default_SubEntrys (FEntryId, FCurrencyId, FMarketId) values (?, ?, ?)",
                            entryId, id(sub, "currency"), id(sub, "market"));
                    }
                }
            }
        } else if ("md_pricerule".equals(entity)) {
            run("delete from t_tbd_pricerule_yield where FId = ?", pk);
            for (DynamicObject row : stored == null ? List.<DynamicObject>of() : rows(stored, "yield")) {
                run("insert into t_tbd_pricerule_yield (FId, FMarketId, FType, FYieldsId) values (?, ?, ?, ?)",
                    pk, id(row, "market"), row.get("type"), id(row, "yields"));
            }
        }
    }

    private static List<DynamicObject> rows(DynamicObject record, String entry) {
        Object rows = record.containsProperty(entry) ? record.get(entry) : null;
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : List.of();
    }

    private static Object id(DynamicObject record, String field) {
        Object value = record.containsProperty(field) ? record.get(field) : null;
        return value instanceof DynamicObject ? Store.key(value) : null;
    }

    private static void run(String sql, Object... params) {
        DB.executeBatch(ROUTE, sql, List.<Object[]>of(params));
    }
}
