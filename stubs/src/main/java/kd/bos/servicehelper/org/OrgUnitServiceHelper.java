// Stand-in of the platform's org service over the stored records: org view schemas
// (bos_org_viewschema: number, name, viewtype, isdefault) and the org structure of each view
// (bos_org_structure: view, org, parent, longnumber; a top org has no parent).
package kd.bos.servicehelper.org;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgUnitServiceHelper {

    private static final String SCHEMA = "bos_org_viewschema";
    private static final String STRUCTURE = "bos_org_structure";

    /** Saves the schema: a new one (id 0) takes the custom id; its number must be unique. */
    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        long id = param.getId() == null || param.getId() == 0L ? param.getCustomId() : param.getId();
        if (QueryServiceHelper.exists(SCHEMA, new QFilter[]{new QFilter("number", "=", param.getNumber()),
            new QFilter("id", "!=", id)})) {
            return new OrgApiResult(false, "View schema number " + param.getNumber() + " already exists.");
        }
        DynamicObject schema = Store.contains(SCHEMA, id) ? BusinessDataServiceHelper.loadSingle(id, SCHEMA)
            : BusinessDataServiceHelper.newDynamicObject(SCHEMA);
        schema.set("id", id);
        schema.set("number", param.getNumber());
        schema.set("name", param.getName());
        schema.set("viewtype", param.getViewType());
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return new OrgApiResult(true, null);
    }

    /** The top org of a default view. */
    public static long getRootOrgId() {
        for (DynamicObject row : Store.loadAll(STRUCTURE)) {
            if (row.get("parent") == null && row.getDynamicObject("view") != null
                && row.getDynamicObject("view").getBoolean("isdefault")) {
                return row.getLong("org");
            }
        }
        return 0L;
    }

    /** Places each org under its parent in the view of its duty (a schema number). */
    public static void addDuty(List<OrgParam> params) {
        for (OrgParam param : params) {
            DynamicObject schema = schema(param);
            DynamicObject org = BusinessDataServiceHelper.loadSingle(param.getId(), "bos_org");
            DynamicObject parent = param.getParentId() == 0L || schema == null ? null : row(schema, param.getParentId());
            if (schema == null || org == null || row(schema, param.getId()) != null
                || param.getParentId() != 0L && parent == null) {
                fail(param, "Org " + param.getId() + " cannot be placed in view " + param.getDuty() + ".");
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STRUCTURE);
            row.set("view", schema);
            row.set("org", org);
            row.set("parent", parent == null ? null : parent.getDynamicObject("org"));
            String number = org.getString("number");
            row.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Removes each org from the view of its duty; an org that still has children stays. */
    public static void deleteDuty(List<OrgParam> params) {
        for (OrgParam param : params) {
            DynamicObject schema = schema(param);
            if (schema == null || QueryServiceHelper.exists(STRUCTURE, new QFilter[]{
                new QFilter("view", "=", schema.getPkValue()), new QFilter("parent", "=", param.getId())})) {
                fail(param, "Org " + param.getId() + " cannot be removed from view " + param.getDuty() + ".");
                continue;
            }
            DeleteServiceHelper.delete(STRUCTURE, new QFilter[]{new QFilter("view", "=", schema.getPkValue()),
                new QFilter("org", "=", param.getId())});
        }
    }

    private static DynamicObject schema(OrgParam param) {
        return BusinessDataServiceHelper.loadSingle(SCHEMA, "id,number", new QFilter[]{
            new QFilter("number", "=", param.getDuty())});
    }

    private static DynamicObject row(DynamicObject schema, long orgId) {
        return BusinessDataServiceHelper.loadSingle(STRUCTURE, "org,longnumber", new QFilter[]{
            new QFilter("view", "=", schema.getPkValue()), new QFilter("org", "=", orgId)});
    }

    private static void fail(OrgParam param, String message) {
        param.setSuccess(false);
        param.setMsg(message);
    }
}
