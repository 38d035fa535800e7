/*
 * Surety bill list that narrows the rows shown, checks push operations against a freshly loaded
 * copy of the selected bill, and opens related bills. beforeDoOperation runs the release and
 * revenue checks and handles bill tracking itself, while afterDoOperation starts the revenue flow.
 * That flow is a chain of forms: openIntBatchEdit shows a modal, closedCallBack opens the batch
 * revenue bill with the modal's return data, and closing that bill refreshes the list. Clicks on
 * the debt bill number and credit bill number entry columns go through billListHyperLinkClick and
 * hyperLinkClick to showForm.
 */
package kd.tmc.fbd.formplugin.surety;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 保证金单据列表
 */
public class SuretyBillList extends AbstractTmcListPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList billList = getControl("billlistap");
        // Registering here is what lets hyperLinkClick receive clicks from the list's entry
        // columns.
        billList.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"debtbillno", "debtbillid",
                "creditbillid"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // dataSource is a custom parameter set by whoever opened this list; it is null when none
        // was passed, and the "bizBill" check then fails harmlessly.
        String dataSource = (String) getView().getFormShowParameter().getCustomParam("dataSource");
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            // The org default is cleared on every open; the bizdate default is cleared only when
            // the list was opened with dataSource "bizBill".
            if (StringUtils.equals("org.name", fieldName)) {
                // 清空默认组织过滤条件
                filterColumn.setDefaultValue("");
            } else if ("bizBill".equals(dataSource) && StringUtils.equals("bizdate", fieldName)) {
                filterColumn.setDefaultValue("");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only bills whose enable flag is true are ever listed, whatever the user picks in the
        // filter panel.
        QFilter qFilter = new QFilter("enable", "=", true);
        e.getQFilters().add(qFilter);
        super.setFilter(e);
    }

    /**
     * 给投资品种名称添加过滤条件
     */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        // For the investment variety name column, the selectable options are limited to varieties
        // with investtype "surety"; any other field gets an empty list and so no extra
        // restriction.
        List<QFilter> filters = new ArrayList<>(1);
        if (StringUtils.equals("investvarieties.name", fieldName)) {
            filters.add(new QFilter("investtype", "=", "surety"));
        }

        return filters;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both push checks cancel the operation when they return false, after showing their own
        // tip, so the push never reaches the server.
        switch (operateKey) {
            case "pushrelease":
                if (!checkCanPushReleaseBill()) {
                    args.setCancel(true);
                }
                break;
            case "pushrevenue":
                if (!checkCanPushRevenueBill()) {
                    args.setCancel(true);
                }
                break;
            case "trackbizbill":
                // Tracking is cancelled as an operation and done entirely on the client by opening
                // the related bills.
                args.setCancel(true);
                trackBizBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "pushrevenue":
                // getSuretyBills reloads the selected bill and throws if it is no longer audited
                // or has ended, so the modal opens only for a bill that still qualifies.
                openIntBatchEdit();
                break;
            default:
                break;
        }
    }

    private void trackBizBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return;
        }

        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(id, "fbd_suretybill", "entry,entry.debttype,entry.debtbillid");
        DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
        // Entries are grouped by debttype because that value is used as the form id of the related
        // bill. For example, entries (A,1), (A,2), (B,3) give A→[1,2] and B→[3], so showTrackView
        // opens bill 3 of B and a list of bills 1 and 2 of A.
        Map<String, List<DynamicObject>> entriesByDebtType = entrys.stream().collect(Collectors.groupingBy(o -> o.getString("debttype")));
        // The map is empty only when the bill has no entry rows at all.
        if (entriesByDebtType.size() == 0) {
            // 暂无关联数据。
            getView().showTipNotification(ResManager.loadKDString("暂无关联数据。", "SuretyBillList_4", "tmc-fbd-formplugin"));
            return;
        }

        entriesByDebtType.forEach((debtType, entryList) -> {
            List<Long> debtBillIds = entryList.stream().map(o -> o.getLong("debtbillid")).collect(Collectors.toList());
            showTrackView(debtBillIds, debtType);
        });
    }

    /**
     * 跳转到关联单据
     */
    protected void showTrackView(List<Long> pkIds, String trackViewFormId) {
        IFormView view = getView();
        // One id opens that bill read-only; several ids open a list limited by "id in" to exactly
        // those bills, with org isolation and the filter panels turned off so no other filter
        // hides them.
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId(trackViewFormId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(trackViewFormId);
            showParameter.getListFilterParameter().setQFilters(
                    Collections.singletonList(new QFilter("id", "in", pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);

            view.showForm(showParameter);
        }
    }

    /**
     * 检查所选单据能否推存出单据
     */
    private boolean checkCanPushReleaseBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }

        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(id, "fbd_suretybill",
                "billstatus,bizstatus,entry_credit.creditbillid");

        // Release is allowed only for an audited bill whose business status is not ended; an
        // audited but ended bill is rejected here.
        if (!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus"))
            || SuretyBizStatusEnum.SURETY_END.getValue().equals(suretyBill.getString("bizstatus"))) {
            // 业务状态为“存入中”，“已存出”不能进行存出。
            getView().showTipNotification(ResManager.loadKDString("业务状态为“存入中”，“已存出”不能进行存出。", "SuretyBillList_0", "tmc-fbd-formplugin"));
            return false;
        }

        DynamicObjectCollection creditEntry = suretyBill.getDynamicObjectCollection("entry_credit");
        // Every credit entry row's credit bill is checked for isclose.
        if (EmptyUtil.isNoEmpty(creditEntry) && creditEntry.stream().anyMatch(row -> !row.getDynamicObject("creditbillid").getBoolean("isclose"))) {
            // 授信额度单必须为已关闭，才允许存出。
            getView().showTipNotification(ResManager.loadKDString("授信额度单必须为已关闭，才允许存出。", "SuretyBillList_6", "tmc-fbd-formplugin"));
            return false;
        }

        // Any release bill that points at this surety bill and is not yet audited blocks the push.
        QFilter qFilter = new QFilter("suretybill", "=", super.getSelectedId())
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        boolean existsRelease = TmcDataServiceHelper.exists("fbd_suretyreleasebill", qFilter.toArray());
        if (existsRelease) {
            // 存在未审核的存出单，请先操作前序单据。
            getView().showTipNotification(ResManager.loadKDString("存在未审核的存出单，请先操作前序单据。", "SuretyBillList_2", "tmc-fbd-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 检查所选单据能否推收益单据
     */
    private boolean checkCanPushRevenueBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }

        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(id, "fbd_suretybill",
                "billstatus,bizstatus,revenueway");
        // Same status rule as for release: audited and not ended.
        if (!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus"))
            || SuretyBizStatusEnum.SURETY_END.getValue().equals(suretyBill.getString("bizstatus"))) {
            // 业务状态为“存入中”，“已存出”不能进行收益。
            getView().showTipNotification(ResManager.loadKDString("业务状态为“存入中”，“已存出”不能进行收益。", "SuretyBillList_1", "tmc-fbd-formplugin"));
            return false;
        }

        // Bills whose revenue way is "no revenue" earn nothing, so a revenue bill cannot be pushed
        // from them.
        if (RevenueWayEnum.NOREVENUE.getValue().equals(suretyBill.getString("revenueway"))) {
            // 无收益保证金无法获取收益。
            getView().showTipNotification(ResManager.loadKDString("无收益保证金无法获取收益。", "SuretyBillList_3", "tmc-fbd-formplugin"));
            return false;
        }

        return true;
    }


    protected void openIntBatchEdit() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("fbd_surety_stlint_navadd");
        DynamicObject[] suretyBills = getSuretyBills();
        // Only the fields loaded by getSuretyBills (id, currency, org, billno) are in the
        // serialized payload handed to the modal.
        String suretyBillsJson = DynamicObjectSerializeUtil.serialize(suretyBills, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
        parameter.setCustomParam("loanbill", suretyBillsJson);
        parameter.setCustomParam("formid", "fbd_surety_stlint_batch");
        // The action id ties the modal's close to the first branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    protected DynamicObject[] getSuretyBills() {
        QFilter filter = new QFilter("id", "=", getSelectedId());
        // These conditions repeat the push checks at query level; when nothing matches, a
        // TmcBizException is thrown, so a returned array always has at least one bill.
        filter = filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter = filter.and(new QFilter("bizstatus", "!=", SuretyBizStatusEnum.SURETY_END.getValue()));
        DynamicObject[] loanBills = TmcDataServiceHelper.load("fbd_suretybill",
                "id,currency,org,billno", filter.toArray());
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("业务状态为“存入中”，“已存出”不能进行收益。", "SuretyBillList_1", "tmc-fbd-formplugin");
            throw new TmcBizException(TmcErrorCode.COMMON, message);
        }
        return loanBills;
    }

    protected DynamicObject[] getSuretyBillsForAppend() {
        QFilter filter = new QFilter("id", "=", getSelectedId());
        filter = filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter = filter.and(new QFilter("bizstatus", "!=", SuretyBizStatusEnum.SURETY_END.getValue()));
        DynamicObject[] loanBills = TmcDataServiceHelper.load("fbd_suretybill",
                "id,currency,org,billno", filter.toArray());
        // Same query as getSuretyBills but with the message for the append case.
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("单据状态非“审核”和业务状态“已存出”不能进行追加。", "SuretyBillList_5", "tmc-fbd-formplugin");
            throw new TmcBizException(TmcErrorCode.COMMON, message);
        }
        return loanBills;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return data means the modal closed without a result, and then no revenue bill is
        // opened.
        if (StringUtils.equals("close_bake_key_filter", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId("fbd_surety_stlint_batch");
            parameter.setCustomParam("formid", "fbd_surety_stlint_batch");
            parameter.setCustomParam("revenuetype", RevenueTypeEnum.REVENUE.getValue());
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The revenue bill gets its own action id so that closing it falls into the second
            // branch and refreshes the list.
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "debtbillno":
            case "creditbillid_number":
                // The cast expects the event to come from the bill list registered in
                // registerListener.
                showForm((BillListHyperLinkClickEvent) event);
                break;
            default:
                break;
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "debtbillno":
            case "creditbillid_number":
                // Cancelling the list's own hyperlink handling for these two columns leaves
                // showForm as the only form opened by the click.
                args.setCancel(true);
                break;
            default:
                break;
        }

    }

    /**
     * 点击超链接打开对应单据
     */
    private void showForm(BillListHyperLinkClickEvent event) {

        // The row key is the surety bill's id and the entry key is the id of the clicked entry
        // row, used to find that row after reloading.
        Object entryId = event.getCurrentRow().getEntryPrimaryKeyValue();
        Object rowId = event.getCurrentRow().getPrimaryKeyValue();
        QFilter qFilter = new QFilter("id", "=", rowId);
        BillShowParameter showParameter = new BillShowParameter();
        String formId;
        long pkId;

        if (StringUtils.equals(event.getFieldName(), "debtbillno")) {
            DynamicObject surety = TmcDataServiceHelper.loadSingle("fbd_suretybill",
                    String.join(".", "entry", "debtbillid") + ","
                            + String.join(".", "entry", "debttype"),
                    new QFilter[]{qFilter});
            DynamicObjectCollection debtEntry = surety.getDynamicObjectCollection("entry");
            // At least one entry must match entryId, since get(0) is read without a size check.
            List<DynamicObject> currentEntry = debtEntry.stream().filter(d -> d.get("id").equals(entryId)).collect(Collectors.toList());

            formId = currentEntry.get(0).getString("debttype");
            // For debt entries the target form id is the row's debttype and debtbillid holds the
            // target id directly.
            pkId = currentEntry.get(0).getLong("debtbillid");

        } else {
            DynamicObject surety = TmcDataServiceHelper.loadSingle("fbd_suretybill",
                    String.join(".", "entry_credit", "creditbillid"),
                    new QFilter[]{qFilter});
            DynamicObjectCollection creditEntry = surety.getDynamicObjectCollection("entry_credit");
            List<DynamicObject> currentEntry = creditEntry.stream().filter(d -> d.get("id").equals(entryId)).collect(Collectors.toList());

            formId = "cfm_creditlimit";
            // For credit entries the form is always the credit limit bill and its id is read from
            // the referenced creditbillid object.
            pkId = currentEntry.get(0).getDynamicObject("creditbillid").getLong("id");
        }

        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

}
