// Stand-in of the platform's base-data reference service (platform spelling): the stored records
// of any entity whose fields or entry rows hold a reference to the given record.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BaseDataRefrenceHelper {

    /** One key a referring entity. */
    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String refEntity : Store.entities()) {
            if (Store.records(refEntity).stream().anyMatch(record -> refers(record, entity, Store.key(pk)))) {
                refs.add(new BaseDataRefenceKey(refEntity));
            }
        }
        return refs;
    }

    private static boolean refers(DynamicObject record, String entity, Object pk) {
        for (String name : Store.names(record)) {
            Object value = record.get(name);
            if (value instanceof DynamicObject && entity.equals(((DynamicObject) value).getDynamicObjectType().getName())
                && pk.equals(Store.key(value))) {
                return true;
            }
            if (value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).stream().anyMatch(row -> refers(row, entity, pk))) {
                return true;
            }
        }
        return false;
    }
}
