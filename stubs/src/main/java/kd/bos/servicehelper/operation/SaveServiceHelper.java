// Stand-in of the platform's save service: writes bills to the stand-in's store as they are,
// without running an operation.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            Store.save(bill);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }
}
