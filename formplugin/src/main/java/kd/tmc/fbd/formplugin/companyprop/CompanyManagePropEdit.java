/*
 * Edits a fund organization's management properties and its stockentry rows of shareholders.
 * Choosing an organization copies it into "org", fills orgpattern and shows or hides two tip
 * panels. The panel checkflexpanel appears when the organization's credit code fails an
 * 18-character format. Field postbacks and property changes enforce the row rules: pick in-group
 * or out-group first, then give a shareholder, then a proportion that is not negative and that
 * keeps the row and the total at or below 100. In-group shareholders are picked from a modal
 * organization F7 whose result closedCallBack writes back into the current row.
 */
package kd.tmc.fbd.formplugin.companyprop;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbd.common.enums.GroupInOutEnum;
import kd.tmc.fbd.common.helper.ComapnyManagePropHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CompanyManagePropEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Matches exactly 18 characters, each a digit or an uppercase letter A–Z. A 17-character code,
     * or one with a lowercase letter, fails and makes showTips show checkflexpanel.
     */
    private static final Pattern PATTERN = Pattern.compile("^([0-9]|[A-Z]){18}$");
    private static final String NOTIFYFLEXPANEL = "notifyflexpanel";
    private static final String CHECKFLEXPANEL = "checkflexpanel";
    private static final String UPDATENOW = "updatenow";
    private static final String UPDATENOW1 = "updatenow1";
    private static final String HIDE = "hide";
    private static final String HIDE1 = "hide1";
    private static final String SELECTORG = "selectorg";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "stockright" click opens the organization picker, so in-group shareholders can be
        // chosen without typing them.
        this.addClickListeners(UPDATENOW, UPDATENOW1, HIDE, HIDE1, "stockright");
        BasedataEdit org = this.getControl(SELECTORG);
        org.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject)this.getModel().getValue(SELECTORG);
        this.showTips(org);
        this.setOrgPatternValue(org);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(null != this.getView().getParentView()){
            // 根据父页面缓存中的orgid设置selectOrg和org字段
            String orgId = this.getView().getParentView().getPageCache().get("orgid");
            // The organization is only prefilled when no management property record exists for it
            // yet; otherwise the new record starts without an organization.
            if(EmptyUtil.isNoEmpty(orgId)){
                Long org = Long.valueOf(orgId);
                // 根据组织id判断是否已存在数据
                boolean exsit = TmcDataServiceHelper.exists("fbd_company_manageprop", new QFilter[]{new QFilter("org","=",org)});
                if(!exsit){
                    this.getModel().setValue(SELECTORG, org);
                    this.getModel().setValue("org", org);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        if(SELECTORG.equals(property)){
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // 加入资金组织管理职能的条件
            showParameter.getCustomParams().put("orgFuncId", "08");
            // 过滤有权限的业务单元id
            String appId = EntityMetadataCache.getDataEntityType("fbd_company_manageprop").getAppId();
            // The ids come from the user's authorized organizations for this entity and app, and
            // the picker lists only rows whose id is among them.
            List<Long> permIds = ComapnyManagePropHelper.getAuthorizedBankOrgFromCache(RequestContext.get().getCurrUserId(),appId,"fbd_company_manageprop","47150e89000000ac").stream().map(s -> s.getLong("id")).collect(Collectors.toList());
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id","in",permIds));
        }

    }

    /**
     * 操作执行前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("startchange".equals(operateKey)) {
            // 当前单据变更中时，不允许进入填报变更页面
            Long id = this.getModel().getDataEntity().getLong("id");
            DynamicObject storedProp = TmcDataServiceHelper.loadSingleFromCache(id, "fbd_company_manageprop", "ischanging");
            if(storedProp.getBoolean("ischanging")){
                this.getView().showErrorNotification(ResManager.loadKDString("只有“已审核”且非“变更中”的资金组织管理属性，才允许变更。", "CompanyManagePropEdit_5", "tmc-fbd-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // Only the first change is read, and its row index is used by the entry-field cases below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIdx = changeData.getRowIndex();
        switch (fieldName) {
            case SELECTORG:
                DynamicObject org = (DynamicObject)this.getModel().getValue(SELECTORG);
                this.getModel().setValue("org", org);
                // 显示或关闭提示
                this.showTips(org);
                this.setOrgPatternValue(org);
                break;
            case "groupinout":
                // 切换集团内/集团外时，清空股权方及股权占比
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "stockright", null, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "stockrightorgid", null, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "proportion", null,rowIdx);
                break;
            case "proportion":
                BigDecimal newValue = (BigDecimal)changeData.getNewValue();
                // Rows over 100, or a total over 100, are rejected here after the value is
                // entered; negatives are rejected earlier in beforeFieldPostBack. A cleared cell
                // needs no check.
                if(newValue != null && checkProportionSum(newValue)){
                    this.getView().showTipNotification(ResManager.loadKDString("股权占比之和应小于等于100。", "CompanyManagePropEdit_2", "tmc-fbd-formplugin", new Object[0]));
                    // Clearing the cell without an event keeps the handler from running again on
                    // the null value.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), fieldName, null, rowIdx);
                }
                break;
            default:
        }

    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // Empty values skip every check, so a user can always clear stockright, proportion or
        // logoutdate.
        if (EmptyUtil.isNoEmpty(value)) {
            int rowIdx = e.getRowIndex();
            String groupInOut = (String)this.getModel().getValue("groupinout", rowIdx);
            switch (key) {
                case "stockright":
                    // 未选择集团内/集团外，或集团内时，不允许直接输入
                    if (!checkGroupInOut(e, key, rowIdx, groupInOut)) {
                        if (GroupInOutEnum.INGROUP.getValue().equals(groupInOut)) {
                            e.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("集团内时，不能直接输入，请通过点击选择。", "CompanyManagePropEdit_1", "tmc-fbd-formplugin", new Object[0]));
                            this.getView().updateView(key,rowIdx);
                        }
                    }
                    break;
                case "proportion":
                    // 股权占比不能为负数
                    if (!checkGroupInOut(e, key, rowIdx, groupInOut) && !checkStockRight(e, key, rowIdx, groupInOut)) {
                        BigDecimal decimalValue = new BigDecimal(String.valueOf(value));
                        if (decimalValue.compareTo(Constants.ZERO) < 0) {
                            e.setCancel(true);
                            this.getModel().setValue(key, null, rowIdx);
                            this.getView().updateView(key,rowIdx);
                        }
                    }
                    break;
                case "logoutdate":
                    // 设置了注销日期，注销日期 >= 组织的成立日期
                    if(checkLogOutDate(value)){
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("注销日期必须大于等于成立日期。", "CompanyManagePropEdit_3", "tmc-fbd-formplugin", new Object[0]));
                        this.getView().updateView(key);
                    }
            }
        }
    }

    /**
     * Returns true, after cancelling the postback and refreshing the field, when the row has no
     * shareholder. The tip asks to select one for in-group rows and to fill one in otherwise.
     */
    private boolean checkStockRight(BeforeFieldPostBackEvent e, String key, int rowIdx, String groupInOut) {
        String stockRight = (String)this.getModel().getValue("stockright", rowIdx);
        if(EmptyUtil.isEmpty(stockRight)){
            e.setCancel(true);
            if (GroupInOutEnum.INGROUP.getValue().equals(groupInOut)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择股权方。", "CompanyManagePropEdit_6", "tmc-fbd-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写股权方。", "CompanyManagePropEdit_7", "tmc-fbd-formplugin", new Object[0]));
            }
            this.getView().updateView(key,rowIdx);

            return true;
        }
        return false;
    }

    /**
     * Returns true, after cancelling the postback, showing a tip and refreshing the field, when
     * the row's group choice is empty.
     */
    private boolean checkGroupInOut(BeforeFieldPostBackEvent e, String key, int rowIdx, String groupInOut) {
        if (EmptyUtil.isEmpty(groupInOut)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“集团内/集团外”。", "CompanyManagePropEdit_4", "tmc-fbd-formplugin", new Object[0]));
            this.getView().updateView(key,rowIdx);
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case UPDATENOW:
            case UPDATENOW1:
                // Both buttons open the organization in a new tab through showOrgForm.
                this.showOrgForm();
                break;
            case HIDE:
                this.closeTips(NOTIFYFLEXPANEL);
                break;
            case HIDE1:
                this.closeTips(CHECKFLEXPANEL);
                break;
            case "stockright":
                // 集团内时可以查找
                int row = this.getModel().getEntryCurrentRowIndex("stockentry");
                String groupInOut = (String)this.getModel().getValue("groupinout",row);
                if(EmptyUtil.isEmpty(groupInOut)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“集团内/集团外”。", "CompanyManagePropEdit_4", "tmc-fbd-formplugin", new Object[0]));
                    break;
                }
                // Out-group rows reach showOrgF7 but return from it without opening anything.
                this.showOrgF7(row);
                break;
        }

    }

    // 选择组织
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A closed picker with no selection returns nothing, and nothing is changed.
        if(EmptyUtil.isEmpty(returnData)){
            return;
        }
        if("stock_right_f7_callback".equals(actionId)){
            // 获取返回值
            ListSelectedRowCollection rowDataCol = (ListSelectedRowCollection)evt.getReturnData();
            // The picker is single-select, so only the first selected row is used. Its name goes
            // to stockright and its primary key to stockrightorgid.
            ListSelectedRow selectedRow = rowDataCol.get(0);
            int row = this.getModel().getEntryCurrentRowIndex("stockentry");
            this.getModel().setValue("stockright", selectedRow.getName(), row);
            this.getModel().setValue("stockrightorgid", selectedRow.getPrimaryKeyValue(), row);
        }
    }

    /**
     * Returns true when the new value alone exceeds 100, or when the proportions of all stockentry
     * rows add up to more than 100. The model already holds the new value when propertyChanged
     * calls this. For example, rows of 60 and 50 sum to 110, so the cell just set to 50 is
     * rejected. A total of exactly 100 passes.
     */
    private boolean checkProportionSum(BigDecimal decimalValue) {
        if(decimalValue.compareTo(Constants.ONE_HUNDRED) > 0){
            return true;
        }
        DynamicObjectCollection stockEntry = this.getModel().getEntryEntity("stockentry");
        if (EmptyUtil.isNoEmpty(stockEntry)) {
            BigDecimal sum = stockEntry.stream().map((e) -> {
                return e.getBigDecimal("proportion");
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            return sum.compareTo(Constants.ONE_HUNDRED) > 0;
        }
        return false;
    }

    // 校验填写的注销日期是否早于组织的成立日期
    private boolean checkLogOutDate(Object value){
        // With no organization, or no establishment date on it, there is nothing to compare and
        // any date is accepted.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(EmptyUtil.isEmpty(org)){
            return false;
        }
        Date establishMentDate = org.getDate("establishmentdate");
        if(EmptyUtil.isEmpty(establishMentDate)){
            return false;
        }
        // The posted value is parsed as yyyy-MM-dd. The comparison is strict, so a cancellation
        // date on the establishment day itself is allowed.
        Date logOutDate = DateUtils.stringToDate((String)value, "yyyy-MM-dd");
        return logOutDate.before(establishMentDate);
    }

    private void showOrgF7(int rowIndex){
        // 集团内才能选择
        String groupInOut = (String)this.getModel().getValue("groupinout",rowIndex);
        if (GroupInOutEnum.OUTGROUP.getValue().equals(groupInOut)) {
            return;
        }
        // 打开组织f7
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setBillFormId("bos_org");
        showParameter.setFormId("bos_orgtreelistf7");
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // The callback id routes the picker's result to closedCallBack, which fills stockright and
        // stockrightorgid.
        showParameter.setCloseCallBack(new CloseCallBack(this, "stock_right_f7_callback"));
        this.getView().showForm(showParameter);
    }

    // 在新页签中打开当前组织的页面
    private void showOrgForm() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bos_org");
        // Uses the primary key of the organization in "org", which the selectorg case of
        // propertyChanged keeps in step with the picker.
        showParameter.setPkId(org.getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void showTips(DynamicObject org) {
        // notifyflexpanel is visible exactly when an organization is chosen.
        this.getView().setVisible(EmptyUtil.isNoEmpty(org), new String[]{"notifyflexpanel"});
        if(EmptyUtil.isNoEmpty(org)){
            String uniformSocialCreditCode = org.getString("uniformsocialcreditcode");
            this.getView().setVisible(EmptyUtil.isNoEmpty(uniformSocialCreditCode) && !PATTERN.matcher(uniformSocialCreditCode).matches(), new String[]{"checkflexpanel"});
        }else{
            this.getView().setVisible(false, new String[]{"checkflexpanel"});
        }
    }

    private void setOrgPatternValue(DynamicObject org) {
        if(EmptyUtil.isNoEmpty(org)){
            DynamicObject orgPattern = org.getDynamicObject("orgpattern");
            // The value is written without marking the data changed. When no organization is
            // chosen, orgpattern keeps its previous value.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "orgpattern", orgPattern);
        }
    }

    private void closeTips(String panel) {
        this.getView().setVisible(false, new String[]{panel});
    }
}
