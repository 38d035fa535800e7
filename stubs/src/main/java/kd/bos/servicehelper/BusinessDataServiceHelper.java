// Stand-in of the platform's data service: loads and creates bills through the stand-in's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return Store.create(entity);
    }

    /**
     * The bills that pass the filters, each holding the id and the selected fields; within one
     * load, the bills' references to the same record are one object.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        Map<String, DynamicObject> referenced = new HashMap<>();
        for (DynamicObject bill : Query.find(entity, filters)) {
            DynamicObject loaded = Store.load(entity, bill.getPkValue(), Store.heads(Arrays.asList(selectProperties)));
            for (String name : Store.names(loaded)) {
                if (loaded.get(name) instanceof DynamicObject) {
                    DynamicObject reference = (DynamicObject) loaded.get(name);
                    loaded.set(name, referenced.computeIfAbsent(reference.getDataEntityType().getName() + "#"
                        + reference.getPkValue(), key -> reference));
                }
            }
            bills.add(loaded);
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /** The first top bills (all when top is below 0) that pass the filters, in the given order. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, top)) {
            bills.add(Store.load(entity, pk, Store.heads(Arrays.asList(selectProperties))));
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(type.getName(), pk, null);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk, null);
    }

    /** The stored bill with the selected fields (the store is the cache). */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk, Store.heads(Arrays.asList(selectProperties)));
    }

    /** The bills that pass the filters, by pk (the store is the cache). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters,
                                                           String orderBy) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject bill : load(entity, selectProperties, filters, orderBy, -1)) {
            bills.put(bill.getPkValue(), bill);
        }
        return bills;
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] bills = load(entity, selectProperties, filters);
        return bills.length == 0 ? null : bills[0];
    }
}
