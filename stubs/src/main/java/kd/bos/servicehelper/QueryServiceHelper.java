// Stand-in of the platform's query service: flat rows of the selected fields from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        return Query.query(entity, selectFields, filters, orderBy, top);
    }

    /** The query's rows as a data set, a column a selected field (algoKey names the query). */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        // This stub ignores algoKey and builds the whole data set in memory at once, while the
        // platform labels the query with algoKey and returns a streamed data set that the caller
        // must close.
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : Query.query(entity, selectFields, filters, orderBy, -1)) {
            Map<String, Object> values = new HashMap<>();
            Store.names(row).forEach(name -> values.put(name.toLowerCase(), row.get(name)));
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Query.query(entity, "id", filters, orderBy, -1)) {
            if (!pks.contains(row.getPkValue()) && (top < 0 || pks.size() < top)) {
                pks.add(row.getPkValue());
            }
        }
        return pks;
    }
}
