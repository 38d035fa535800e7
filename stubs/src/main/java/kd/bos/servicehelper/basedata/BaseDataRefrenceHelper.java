// Stand-in of the platform's base-data reference check: a record is referenced when a stored
// record (or one of its entry rows) holds it in a reference field.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entity, Object pk) {
        for (String other : Store.entities()) {
            for (DynamicObject record : Store.records(other)) {
                if (refers(record, entity, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One key a referring entity. */
    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String other : Store.entities()) {
            if (Store.records(other).stream().anyMatch(record -> refers(record, entity, pk))) {
                refs.add(new BaseDataRefenceKey(other));
            }
        }
        return refs;
    }

    private static boolean refers(DynamicObject record, String entity, Object pk) {
        for (String name : Store.names(record)) {
            Object value = record.get(name);
            if (value instanceof DynamicObject && Store.key(pk).equals(Store.key(value))
                && entity.equals(((DynamicObject) value).getDynamicObjectType().getName())) {
                return true;
            }
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
