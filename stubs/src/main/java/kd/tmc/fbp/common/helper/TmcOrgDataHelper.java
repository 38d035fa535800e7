// Stand-in of the foundation library's org helper: a user's functional permission on an org
// and the bank orgs a user may use for an app, entity and permission item, from the permission
// service; a grant on every org gives every stored org.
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
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItemId);
        if (result.hasAllOrgPerm()) {
            return Store.records("bos_org").stream().map(org -> org.getLong("id")).collect(Collectors.toList());
        }
        return result.getHasPermOrgs();
    }
}
