package kd.tmc.fbd.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.CompanySysAuthTypeEnum;

/**
 * 资金组织视图帮助类
 */
public class CompanySysViewHelper {

    private static final String VIEW = "fbd_companysysviewsch";
    private static final String AUTH = "fbd_companysysauth";

    /**
     * Whether the view is the default fund-org view, the fbd_companysysviewsch record flagged
     * isdefault. It may not be deleted or disabled. A new view (id empty or 0) is never the default.
     */
    public static boolean idDefaultViewId(Long id) {
        return id != null && id != 0L && QueryServiceHelper.exists(VIEW,
            new QFilter("id", "=", id).and("isdefault", "=", "1").toArray());
    }

    /** Stamps the modifier and the modify time on the views whose authorizations changed. */
    public static void modifyCompanyView(List<Long> viewIds, long userId) {
        for (DynamicObject view : BusinessDataServiceHelper.load(VIEW, "modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", viewIds)})) {
            view.set("modifier", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
            view.set("modifytime", new Date());
            SaveServiceHelper.update(view);
        }
    }

    /** Adds to each view the user and role rows it lacks, as ordinary ("N") authorizations. */
    public static void appendCompanySysViewAuth(List<Long> viewIds, List<Long> userIds, List<String> roleIds) {
        for (Long viewId : viewIds) {
            addAuth(viewId, userIds, roleIds, null);
        }
    }

    /**
     * Makes each view's rows those of the users and roles given: the others are deleted, the
     * missing ones added; the creator's row is the view's default user ("D").
     */
    public static void mergeCompanySysViewAuth(List<Long> viewIds, List<Long> userIds, List<String> roleIds,
                                               Long creatorId) {
        for (Long viewId : viewIds) {
            for (DynamicObject row : auths(viewId)) {
                boolean user = CompanySysAuthTypeEnum.USER.getValue().equals(row.getString("authtype"));
                boolean kept = user ? userIds.contains(row.getLong("authuser.id"))
                    : roleIds.contains(row.getString("authrole.id"));
                if (!kept) {
                    DeleteServiceHelper.delete(AUTH, new QFilter[]{new QFilter("id", "=", row.getLong("id"))});
                }
            }
            addAuth(viewId, userIds, roleIds, creatorId);
        }
    }

    private static void addAuth(Long viewId, List<Long> userIds, List<String> roleIds, Long creatorId) {
        List<DynamicObject> rows = auths(viewId);
        List<Long> hasUsers = rows.stream().map(row -> row.getLong("authuser.id")).collect(Collectors.toList());
        List<String> hasRoles = rows.stream().map(row -> row.getString("authrole.id")).collect(Collectors.toList());
        List<DynamicObject> added = new ArrayList<>();
        for (Long userId : userIds) {
            if (!hasUsers.contains(userId)) {
                DynamicObject auth = newAuth(viewId, CompanySysAuthTypeEnum.USER.getValue());
                auth.set("authuser", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
                auth.set("defaultuser", userId.equals(creatorId) ? "D" : "N");
                added.add(auth);
            }
        }
        for (String roleId : roleIds) {
            if (!hasRoles.contains(roleId)) {
                DynamicObject auth = newAuth(viewId, CompanySysAuthTypeEnum.ROLE.getValue());
                auth.set("authrole", BusinessDataServiceHelper.loadSingle(roleId, "perm_role"));
                auth.set("defaultuser", "N");
                added.add(auth);
            }
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
    }

    private static DynamicObject newAuth(Long viewId, String authType) {
        DynamicObject auth = BusinessDataServiceHelper.newDynamicObject(AUTH);
        auth.set("companysysview", BusinessDataServiceHelper.loadSingle(viewId, VIEW));
        auth.set("authtype", authType);
        return auth;
    }

    private static List<DynamicObject> auths(Long viewId) {
        return QueryServiceHelper.query(AUTH, "id,authtype,authuser.id,authrole.id",
            new QFilter[]{new QFilter("companysysview", "=", viewId)});
    }

    /**
     * Applies a view tree's changes to the org structure of the view named by each param's
     * duty: first the removals, which come child first, then the additions by level, parents
     * before children. The org service marks each param's success and message.
     */
    public static void syncOrgUnitDuty(List<OrgParam> delParams, List<Tuple<Integer, OrgParam>> addParams) {
        OrgUnitServiceHelper.deleteDuty(delParams);
        OrgUnitServiceHelper.addDuty(addParams.stream().sorted(Comparator.comparing(Tuple::getItem1))
            .map(Tuple::getItem2).collect(Collectors.toList()));
    }
}
