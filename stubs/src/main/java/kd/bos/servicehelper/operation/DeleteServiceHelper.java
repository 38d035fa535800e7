// Stand-in of the platform's delete service: removes the bills that pass the filters.
package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : Query.find(entity, filters)) {
            count += Store.delete(entity, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
