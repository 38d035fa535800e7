package kd.tmc.fbd.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 资金组织管理属性 (name spelt as its callers spell it).
 */
public class ComapnyManagePropHelper {

    /**
     * The fund (bankroll) orgs on which the user holds the permission item for the entity of the
     * app, each with its id, number and name.
     */
    public static List<DynamicObject> getAuthorizedBankOrgFromCache(long userId, String appId, String entityNumber,
                                                                    String permItemId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
        QFilter filter = new QFilter("fisbankroll", "=", Boolean.TRUE);
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("id", "in", permOrgs.getHasPermOrgs());
        }
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{filter});
    }
}
