/*
 * Backs an authorization edit form with a user grid and a role grid. Picking a user or role fills
 * the rest of its row from the user service or the cached role record. The selection dialogs for
 * both fields hide entries already present in their grid. registerListener hooks this plugin to
 * both lookups, so beforeF7Select narrows the candidates before a lookup opens, and
 * propertyChanged fills the row after a value is picked.
 */
package kd.tmc.fbd.formplugin.companysysauth;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CompanySysAuthEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit userControl = this.getControl("user");
        // One listener serves both lookups, so beforeF7Select has to branch on the property name.
        userControl.addBeforeF7SelectListener(this);
        BasedataEdit roleControl = this.getControl("rolename");
        roleControl.addBeforeF7SelectListener(this);
    }

    /**
     * 属性发生改变，处理人员，角色等信息
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("user".equals(name)) {
            userPropChange(e);
        } else if ("rolename".equals(name)) {
            rolePropChange(e);
        }
        super.propertyChanged(e);
    }

    /**
     * 人员字段改变，自动填写相关字段
     * @param e
     */
    private void userPropChange(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the row index and value come from
        // that one change.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        // Clearing the user returns here and leaves the row's previously filled fields as they
        // were.
        if (newValue == null) {
            return;
        }
        long userId = newValue.getLong("id");
        List<Map<String, Object>> maps = UserServiceHelper.get(Collections.singletonList(userId), new String[]{"id", "picturefield", "number", "gender", "isforbidden", "islocked"}, null);
        // If no record comes back, the profile columns keep their old values, but the main
        // organization and position below are still written.
        if (CollectionUtils.isNotEmpty(maps)) {
            Map<String, Object> userMap = maps.get(0);
            this.getModel().setValue("headimg", userMap.get("picturefield"), rowIndex);
            this.getModel().setValue("worknumber", userMap.get("number"), rowIndex);
            this.getModel().setValue("gender", userMap.get("gender"), rowIndex);
            this.getModel().setValue("userforbidden", userMap.get("isforbidden"), rowIndex);
            this.getModel().setValue("lock", userMap.get("islocked"), rowIndex);
            // Every newly picked user row is marked as not the default user.
            this.getModel().setValue("defaultuser", "N", rowIndex);
        }
        long orgId = UserServiceHelper.getUserMainOrgId(userId);
        String jobName = UserServiceHelper.getUserMainJob(userId);
        this.getModel().setValue("mainorg", orgId, rowIndex);
        this.getModel().setValue("position", jobName, rowIndex);
    }

    private void rolePropChange(PropertyChangedArgs e) {
        // 选中角色Id
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        // The role ID is read as a string, matching the string IDs collected in permRoleF7.
        String roleId = newValue.getString("id");
        String selFields = "id,number,remark,createtime,disabledate";
        // Loads only the five listed fields, and the effective date shown in the row is the role's
        // creation time.
        DynamicObject roleObj = BusinessDataServiceHelper.loadSingleFromCache("perm_role", selFields, new QFilter[]{new QFilter("id", "=", roleId)});
        this.getModel().setValue("rolecode", roleObj.getString("number"), rowIndex);
        this.getModel().setValue("roledesc", roleObj.getString("remark"), rowIndex);
        this.getModel().setValue("effectdate", roleObj.getDate("createtime"), rowIndex);
        this.getModel().setValue("disabledate", roleObj.getDate("disabledate"), rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Property names other than user and rolename add no filter.
        switch (key) {
            case "user": {
                this.bosUserF7(evt);
                break;
            }
            case "rolename": {
                this.permRoleF7(evt);
                break;
            }
        }
    }

    /**
     * 人员F7，只显示未授权的人员
     * @param evt
     */
    private void bosUserF7(BeforeF7SelectEvent evt) {
        // Collects IDs from every user row that already holds a user, so the current value of the
        // row being edited is hidden as well.
        List<Long> hasUserIds = this.getModel().getEntryEntity("userentity").stream().filter(t -> Objects.nonNull(t.getDynamicObject("user"))).map(t -> t.getDynamicObject("user").getLong("id")).collect(Collectors.toList());
        // With no users chosen yet, the lookup opens without the extra filter.
        if (EmptyUtil.isNoEmpty(hasUserIds)) {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
            // The filter is appended to the lookup's existing list filters, so filters already set
            // stay in force.
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", hasUserIds));
        }
    }

    /**
     * 角色F7，只显示未授权的角色
     * @param evt
     */
    private void permRoleF7(BeforeF7SelectEvent evt) {
        // Same pattern as bosUserF7, but role IDs are compared as strings.
        List<String> hasRoleIds = this.getModel().getEntryEntity("roleentity").stream().filter(t -> Objects.nonNull(t.getDynamicObject("rolename"))).map(t -> t.getDynamicObject("rolename").getString("id")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(hasRoleIds)) {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", hasRoleIds));
        }
    }
}
