// Stand-in of the foundation library's data helper: thin wrappers over the platform's services.
package kd.tmc.fbp.common.helper;

import java.util.Collections;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    /** The whole stored bill; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The bill holding the id and the selected fields; null when it is not stored. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk, Store.heads(Collections.singletonList(selectProperties)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    /** The first bill that passes the filters, whole; null when none does. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, 1);
        return pks.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(pks.get(0), entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity, selectProperties);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
