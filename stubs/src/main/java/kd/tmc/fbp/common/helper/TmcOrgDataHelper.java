// Stand-in of the foundation library's org helper: a user's permission on an org, and the bank
// orgs (bos_org with fisbankroll) a user may use for an app, entity and permission item, from
// the permission service.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    public static boolean hasPermission(String appId, long userId, long orgId, String entity, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
    }

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "08", appId, entity, permItemId);
        return Store.records("bos_org").stream().filter(org -> org.getBoolean("fisbankroll"))
            .map(org -> org.getLong("id"))
            .filter(id -> result.hasAllOrgPerm() || result.getHasPermOrgs().contains(id)).collect(Collectors.toList());
    }
}
