// Stand-in of the platform's permission service. It answers from the stored perm_userorg
// records ({user, org}, with an optional app, entity and permission item that must match when
// set); a grant without an org gives every org; a user with none holds no org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean allOrgs = false;
        for (DynamicObject grant : Store.records("perm_userorg")) {
            if (grant.getLong("user") == userId && matches(grant, "app", appId) && matches(grant, "entity", entityNum)
                && matches(grant, "permitem", permItemId)) {
                allOrgs |= grant.getLong("org") == 0L;
                orgs.add(grant.getLong("org"));
            }
        }
        return new HasPermOrgResult(allOrgs, orgs);
    }

    /** The same for an org view type (bank orgs, "08"): the stand-in keeps one view of the orgs. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
                                                  String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    private static boolean matches(DynamicObject grant, String field, String value) {
        String granted = grant.getString(field);
        return granted == null || granted.isEmpty() || granted.equals(value);
    }
}
