// Stand-in of the foundation library's data helper: thin wrappers over the platform's services.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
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
}
