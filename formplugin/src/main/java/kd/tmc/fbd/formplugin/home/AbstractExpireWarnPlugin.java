/*
 * Shows the bills that fall due within a chosen period in the entry grid entryentity, and opens
 * the matching bill when a row link is clicked. Subclasses supply the entity, the selected fields
 * and the expiry-date field, and the base class builds the query from those plus the period chosen
 * in expireday. loadData queries with getFilter, which joins getDateFilter (period from transDate)
 * with the overridable getCustomFilter. renderView then replaces the grid rows with the result.
 * Data loads when new data is created and when the refresh button is clicked, each time after a
 * permission check for the current user and organisation.
 */
package kd.tmc.fbd.formplugin.home;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 到期提醒
 */
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 需判断是否有查询权限
        String appId = this.getView().getFormShowParameter().getAppId();
        // The permission check uses the current organisation and user, this class's entity and a
        // fixed permission item; when it fails the grid stays empty.
        long orgId = RequestContext.get().getOrgId();
        boolean hasPermision = TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(),
                orgId, this.getEntityName(), "47150e89000000ac");
        // A refresh click checks the permission again before it reloads.
        if(hasPermision){
            DataSet dataSet = loadData();
            renderView(dataSet);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("refresh_btn"); //页面刷新
        // Registers this plugin as the grid's hyperlink listener, so hyperLinkClick opens the bill
        // behind a row.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 自定义时间范围校验
        if ("customrange".equals(getModel().getValue("expireday"))) {
            Date endDate = (Date) getModel().getValue("custexpireenddate");
            if (endDate == null) {
                getView().showTipNotification(ResManager.loadKDString("截止日期必填。","AbstractExpireWarnPlugin_0","tmc-fbd-formplugin",new Object[0]));
                return;
            }
            Date startDate = (Date) getModel().getValue("custexpirestartdate");
            if (startDate != null && startDate.after(endDate)) {
                getView().showTipNotification(ResManager.loadKDString("起始日期不能大于截止日期。","AbstractExpireWarnPlugin_3","tmc-fbd-formplugin",new Object[0]));
                return;
            }
        }
        // 自定义提前天数校验
        if ("customday".equals(getModel().getValue("expireday"))) {
            Integer day = (Integer) getModel().getValue("day");
            // Accepts 1 to 365 inclusive: for example 0 and 366 are rejected, while 365 passes.
            if (day == null || day > 365 || day <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请填写提前预警天数，范围为1~365天","AbstractExpireWarnPlugin_1","tmc-fbd-formplugin",new Object[0]));
                return;
            }
        }

        if ("refresh_btn".equals(key)) {
            if (!TmcOrgDataHelper.hasPermission(this.getView().getFormShowParameter().getAppId(),
                    RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), this.getEntityName(), "47150e89000000ac")) {
                return;
            }
            DataSet dataSet = loadData();
            boolean result = renderView(dataSet);
            // renderView always returns true, so a refresh that passes the checks always ends with
            // the success tip.
            if (result) {
                getView().showSuccessNotification(ResManager.loadKDString("刷新成功。","AbstractExpireWarnPlugin_2","tmc-fbd-formplugin",new Object[0]));
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "expireday":
                // Only the customday choice makes day mandatory; every other choice, customrange
                // included, makes it optional.
                if ("customrange".equals(this.getModel().getValue("expireday"))) {
                    // 自定义天数非必录
                    TmcViewInputHelper.registerMustInput(getView(), false, "day");
                } else if ("customday".equals(this.getModel().getValue("expireday"))){
                    // 自定义天数必录
                    TmcViewInputHelper.registerMustInput(getView(), true, "day");
                }else {
                    TmcViewInputHelper.registerMustInput(getView(), false, "day");
                }
            default:
                break;
        }
    }

    /**
     * 加载数据
     *
     * @return
     */
    private DataSet loadData() {
        // The current form id is passed as the first query argument, together with the subclass
        // entity, field list and filters.
        String formId = this.getView().getFormShowParameter().getFormId();
        // select
        return QueryServiceHelper.queryDataSet(formId, this.getEntityName(), this.getSelectedField(),
                this.getFilter(), null);
    }

    /**
     * 渲染界面，设置表单数据
     * @param dataSet
     * @return
     */
    public boolean renderView(DataSet dataSet) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // Existing rows are deleted first, so each load replaces the grid content rather than
        // appending to it.
        dataModel.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        //根据查询字段，设置取值
        Arrays.stream(this.getSelectedField().split(","))
                .forEach(filed -> vs.addField(filed));
        // try-with-resources closes the DataSet after the rows are read, also when reading fails.
        try (dataSet) {
            for (Row row : dataSet) {
                List<Object> rowValues = Arrays.stream(this.getSelectedField().split(","))
                        .map(s -> row.get(s))
                        .collect(Collectors.toList());
                vs.addRow(rowValues.toArray());
            }
        }
        // 开始填充数据
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
        return true;
    }

    /**
     * 过滤条件中的日期过滤
     * @return
     */
    public QFilter getDateFilter() {

        Pair<Date, Date> dateRange = transDate();
        Date startDate =  dateRange.getLeft();
        Date endDate = dateRange.getRight();

        // Bills expiring on or before the end date always match; the lower bound is added only
        // when a start date exists. For thismonth, for example, the filter is first day of the
        // current month <= expiry <= the date from DateUtils.getMaxMonthDate.
        QFilter dateFilter = new QFilter(this.getExpireDateFieldName(), "<=", endDate);
        if (startDate != null) {
            dateFilter.and(new QFilter(this.getExpireDateFieldName(), ">=", startDate));
        }
        return dateFilter;
    }

    /**
     * 过滤条件中的其他字段过滤
     * @return
     */
    public QFilter getCustomFilter(){
        // Returns null by default, so the second element of getFilter is null unless a subclass
        // adds conditions.
        return null;
    }

    /**
     * 查询过滤条件
     * @return
     */
    public QFilter[] getFilter() {
        // 到期日期过滤
        QFilter dateFilter = this.getDateFilter();
        // 其他字段过滤(从dateFilter中分出来，方便重写)
        QFilter customFilter = this.getCustomFilter();
        return new QFilter[]{dateFilter, customFilter};
    }


    /**
     * 到期日期字段
     * @return
     */
    public abstract String getExpireDateFieldName();

    /**
     * 获取时间范围
     * @return
     */
    private Pair<Date, Date> transDate() {
        // Both bounds start at today, so an empty or unknown expireday gives a one-day range.
        // nextweek and nextmonth take the end from the computed start, not from today, so the
        // range covers the whole following week or month.
        Date startDate= DateUtils.getCurrentDate(), endDate= DateUtils.getCurrentDate();
        String expireday = (String) getModel().getValue("expireday");
        if ("thisweek".equals(expireday)) {
            startDate = DateUtils.getFirstDayOfWeek(startDate);
            endDate = DateUtils.getMaxWeekDate(endDate);
        } else if ("thismonth".equals(expireday)) {
            startDate = DateUtils.getFirstDayOfMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(endDate);
        } else if ("nextweek".equals(expireday)) {
            startDate = DateUtils.getNextWeekMonday(startDate);
            endDate = DateUtils.getMaxWeekDate(startDate);
        } else if ("nextmonth".equals(expireday)) {
            startDate = DateUtils.getFirstDateOfNextMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(startDate);
        } else if ("customrange".equals(expireday)) {
            // custexpirestartdate may be null here; getDateFilter then drops the lower bound.
            startDate = (Date) getModel().getValue("custexpirestartdate");
            endDate = (Date) getModel().getValue("custexpireenddate");
            endDate = DateUtils.getDataFormat(endDate, false);
        } else if ("customday".equals(expireday)) {
            // customday keeps today as the start and moves the end forward by day days before the
            // end date is normalised; for example, day 30 gives today to today plus 30 days.
            endDate = DateUtils.getNextDay(endDate, (Integer) getModel().getValue("day"));
            endDate = DateUtils.getDataFormat(endDate, false);
        }
        return Pair.of(startDate, endDate);
    }

    /**
     * 获取查询字段
     * @return
     */
    public abstract String getSelectedField();

    /**
     * 获取实体名称
     * @return
     */
    public abstract String getEntityName();


    /**
     * 超链接监听
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The grid row index selects the entry whose id value becomes the bill key. The bill opens
        // read-only in a new main tab, using the form from getHyperLinkFormId.
        int rowIndex = evt.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        Object id = entryRowEntity.get("id");
        BillShowParameter param = new BillShowParameter();
        param.setFormId(getHyperLinkFormId());
        param.setPkId(id);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 获取超链接的表单id
     * @return
     */
    public String getHyperLinkFormId() {
        // By default a link opens the queried entity itself; a subclass can override this to open
        // another form.
        return getEntityName();
    }
}
