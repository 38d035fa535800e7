/*
 * A batch form for surety interest settlement. The grid entry holds one row per surety bill with
 * its computed interest, and the grid intentry shows the selected row's interest periods. Rows
 * come from a JSON map of serialized surety bill to IntBillInfo, read from navparam at load or
 * from the string passed to addNewEntry. fillIntDetail turns each pair into a row and keeps the
 * full result as JSON in intdetail_tag. Clicking a row, binding data or finishing any operation
 * rebuilds intentry from that row's JSON. Deleting rows removes their linked settlement bills,
 * refuses to remove every row, then saves.
 */
package kd.tmc.fbd.formplugin.suretystlint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbd.common.enums.RevenueTypeEnum;
import kd.tmc.fbd.common.helper.IntBillBatchHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.preint.AbstractTmcIntBillBatchEdit;
import kd.tmc.fbp.formplugin.list.preint.TmcIntBillListParam;

/**
 * @Description 保证金计息批量编辑插件
 */
public class SuretyBillSettleIntBatchEdit extends AbstractTmcIntBillBatchEdit implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entry");
        // This instance handles both hyperlink clicks and row clicks on entry.
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int index;
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        //判断是否为当前单据体触发的事件
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            //获取选中的行号
            index = evt.getRow();
            // A negative index means no row was hit, so nothing is loaded.
            if (index < 0) {
                return;
            } else {
                loanIntEntry(index);
            }
        }
    }

    /**
     * Copies the row's detail number and bill number to the header. Then refills intentry from
     * that row's stored interest detail. Without that row, nothing is loaded.
     */
    private void loanIntEntry(int index) {
        // This guards calls with a fixed index, for example row 0 on an empty grid after an
        // operation.
        if (index >= this.getModel().getEntryRowCount("entry")) {
            return;
        }
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        this.getModel().setValue("intnum", entry.getString("intdetailnum"));
        this.getModel().setValue("loannum", entry.getString("loanbillno"));
        loanIntDetailInfo(entry);
    }

    /**
     * After binding, the header and the detail grid show the first row, if there is one.
     */
    public void afterBindData(EventObject e) {
        loanIntEntry(0);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "deleteentryloans":
                // The check runs before dealInterest, so a rejected delete removes no linked
                // settlement bill.
                String errMsg = checkLoansEntry();
                if (EmptyUtil.isNoEmpty(errMsg)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(errMsg);
                    return;
                }
                // 删除相关计息单
                dealInterest();
                break;
        }
    }

    @Override
    protected TmcIntBillListParam getIntBillListParam() {
        TmcIntBillListParam param = new TmcIntBillListParam();
        // 导航插件
        param.setNavAddNewFormId("fbd_surety_stlint_navadd").setTrackUpEntityName("fbd_suretybill").setTrackDownEntityName("fbd_surety_settleint");
        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)) {
            // 自动调一下保存
            this.getView().invokeOperation("save");
        }
        // Runs after every operation, so the detail grid shows row 0, if any, afterwards.
        loanIntEntry(0);
    }

    /**
     * For each selected row that has an intbillid, this loads the settlement bill, then runs
     * unsubmit and then delete on it. Both operations run with the WF option set to TRUE. Rows
     * without the property or with an empty id are skipped.
     */
    private void dealInterest() {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entry");
        EntryGrid entryGrid = this.getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF","TRUE");
        for (int i = 0; i < selectRows.length; i++) {
            if (entryRows.get(selectRows[i]).containsProperty("intbillid") && EmptyUtil.isNoEmpty(entryRows.get(selectRows[i]).getLong("intbillid"))) {
                DynamicObject targetBill = TmcDataServiceHelper.loadSingle(entryRows.get(selectRows[i]).getLong("intbillid"), "fbd_surety_settleint");
                // 有相关计息单
                TmcOperateServiceHelper.execOperate("unsubmit", targetBill.getDataEntityType().getName(), new Object[]{targetBill.getPkValue()}, operateOption, true);
                TmcOperateServiceHelper.execOperate("delete", targetBill.getDataEntityType().getName(), new Object[]{targetBill.getPkValue()}, operateOption, true);
            }
        }

    }

    private String checkLoansEntry() {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entry");
        EntryGrid entryGrid = this.getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();
        // Equal counts mean every row is selected. For example, 3 rows with 3 selected gives the
        // message, while 3 rows with 2 selected gives an empty string, which allows the delete.
        if (entryRows.size() == selectRows.length) {
            return ResManager.loadKDString("至少有一条分录。","SuretyBillSettleIntBatchEdit_0", "tmc-fbd-formplugin", new Object[0]);
        }
        return "";
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "interestamt":
                //e.getRowIndex() 选中分录行号
                this.showIntDetailForm(evt.getRowIndex());
                break;
            case "intdetailnum":
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("intbillid", evt.getRowIndex()), "fbd_surety_settleint", this.getView());
                break;
            case "loanbillno":
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("loanbillid", evt.getRowIndex()), "fbd_suretybill", this.getView());
                break;
        }
    }

    @Override
    protected void loadIntDetail() {
        // 导航加载
        this.getModel().deleteEntryData("entry");
        List<Map<String, Object>> intDetails = genIntDetails();
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetails);
    }

    @Override
    protected void addNewEntry(String calcIntResultStr) {
        // Each key is a serialized surety bill and each value is its interest result, matching the
        // map read in genIntDetails.
        Map<String, IntBillInfo> calcIntResult = JSON.parseObject(calcIntResultStr, new TypeReference<Map<String, IntBillInfo>>() {
        }, new Feature[0]);
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        calcIntResult.forEach((entryJson, intBill) -> {
            Object[] suretyBill = DynamicObjectSerializeUtil.deserialize(entryJson, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            this.fillIntDetail((DynamicObject) suretyBill[0], intBill, intDetails);
        });
        // 生成新增预提明细分录
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetails, false);
    }

    @Override
    protected String getEntityName() {
        return "fbd_surety_stlint_batch";
    }

    public List<Map<String, Object>> genIntDetails() {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        Map<?, ?> navParam = SerializationUtils.fromJsonString(param.get("navparam").toString(), Map.class);
        String revenueType = (String) param.get("revenuetype");
        // If no revenue type is passed, it defaults to REVENUE.
        if (EmptyUtil.isEmpty(revenueType)) {
            revenueType = RevenueTypeEnum.REVENUE.getValue();
        }
        this.getModel().setValue("revenuetype", revenueType);
        this.getModel().setValue("bizdate", navParam.get("bizdate"));
        // navparam carries calcIntResult as a JSON string, which is parsed into the same
        // bill-to-result map as in addNewEntry.
        Map<String, IntBillInfo> calcIntResult = JSON.parseObject((String) navParam.get("calcIntResult"), new TypeReference<Map<String, IntBillInfo>>() {
        }, new Feature[0]);
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        calcIntResult.forEach((entryJson, intBill) -> {
            Object[] suretyBill = DynamicObjectSerializeUtil.deserialize(entryJson, EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            this.fillIntDetail((DynamicObject) suretyBill[0], intBill, intDetails);
        });
        return intDetails;
    }

    protected void fillIntDetail(DynamicObject suretyBill, IntBillInfo intBill, List<Map<String, Object>> intDetails) {
        // A missing result or an empty amount adds no row.
        if (EmptyUtil.isEmpty(intBill) || EmptyUtil.isEmpty(intBill.getAmount())) {
            return;
        }
        Map<String, Object> data = new HashMap(16);
        data.put("company", suretyBill.getDynamicObject("org"));
        data.put("currency", suretyBill.getDynamicObject("currency"));
        data.put("finorginfo", suretyBill.getDynamicObject("finorginfo"));
        data.put("finorgother", suretyBill.getString("finorgother"));
        data.put("investorgtype", suretyBill.getString("investorgtype"));
        data.put("loanbillno", suretyBill.getString("billno"));
        data.put("loanbillid", suretyBill.getLong("id"));
        data.put("startdate", intBill.getBeginDate());
        data.put("enddate", intBill.getEndDate());
        // The day count is one more than the difference TermHelper.getDiffDays returns, so a
        // difference of 29 gives 30.
        data.put("intdays", TermHelper.getDiffDays(intBill.getBeginDate(), intBill.getEndDate()) + 1);
        data.put("interestamt", intBill.getAmount());
        // The actual amount starts equal to the computed interest.
        data.put("actualinstamt", intBill.getAmount());
        // The full result is kept as JSON so the detail grid and the detail form can be rebuilt
        // later without calculating again.
        data.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        intDetails.add(data);
    }

    /**
     * 应计利息分录打开应计利息计算表单，展示计算详情
     *
     * @param index 分录行号
     */
    private void showIntDetailForm(int index) {

        FormShowParameter parameter = new FormShowParameter();
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        // The stored JSON and the row currency are handed to the detail form, which opens as a
        // modal dialog in view mode.
        String callIntStr = entry.getString("intdetail_tag");

        parameter.getCustomParams().put("intdetail_tag", callIntStr);
        parameter.getCustomParams().put("currency", entry.getDynamicObject("currency").getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("fbd_revcaldetailcard");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void loanIntDetailInfo(DynamicObject entry) {
        // Each period row in intentry takes the currency of its parent row.
        Object currency = entry.getDynamicObject("currency").getPkValue();
        String callIntStr = entry.getString("intdetail_tag");
        // A row with no stored result leaves intentry holding whatever it held before.
        if (EmptyUtil.isEmpty(callIntStr)) {
            return;
        }
        IntBillInfo intBillInfo = SerializationUtils.fromJsonString(callIntStr, IntBillInfo.class);
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        // The periods are sorted by begin date so they appear in date order.
        details.sort(new Comparator<IntBillDetailInfo>() {
            @Override
            public int compare(IntBillDetailInfo detail1, IntBillDetailInfo detail2) {
                return detail1.getBeginDate().compareTo(detail2.getBeginDate());
            }
        });
        List<Map<String, Object>> intEntryRows = new ArrayList<>(details.size());
            for (IntBillDetailInfo intDetail : details) {
                if (EmptyUtil.isEmpty(intDetail.getPrinciple())) {  //跳过本金为空的明细
                    continue;
                }
                Map<String, Object> data = new HashMap<>();
                data.put("intstartdate", intDetail.getBeginDate());
                data.put("intenddate", intDetail.getEndDate());
                data.put("intentrydays", intDetail.getDays());
                data.put("intfinamount", intDetail.getPrinciple());
                data.put("planrevenuerate", intDetail.getRate());
                data.put("intcurrency", currency);
                data.put("convertdays",intDetail.getBasisDay());
                data.put("erevenueamount", intDetail.getAmount());
                intEntryRows.add(data);
            }
            TmcViewInputHelper.batchFillEntity("intentry", (AbstractFormDataModel) this.getModel(), intEntryRows);
            // Only intentry is refreshed, not the whole form.
            this.getView().updateView("intentry");
    }
}
