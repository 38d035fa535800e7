// Stand-in of the foundation library's data helper: thin wrappers over the platform's services.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }
}
