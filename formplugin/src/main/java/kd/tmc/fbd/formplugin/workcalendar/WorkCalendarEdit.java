/*
 * Maintains a work calendar whose days are stored as rows of the entry entity "entitys", each
 * holding year, workdate and datetype. The year on display lives in the page cache under "year",
 * written by setCurYear, and click and closedCallBack read it back from there before acting. The
 * settings button opens tbd_workcalendar_set modally with the current data entity serialized. When
 * that dialog returns data, closedCallBack appends one row per day of the chosen period and copies
 * the settings into header fields. Clicking dates in the calendar control adds a row with the
 * picked type, and save is refused until the period fields are filled.
 */
package kd.tmc.fbd.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 工作日历维护页面
 */
public class WorkCalendarEdit extends AbstractFormPlugin implements IConfirmCallBack {

    /**
     * Used only to record a failure to parse the selected date in markWorkCalendar.
     */
    private static final Log LOGGER = LogFactory.getLog(WorkCalendarEdit.class);
    /**
     * Year currently shown; kept in step with the page cache entry written by setCurYear, and
     * re-read from the cache wherever it is needed.
     */
    private int year;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("setworkcalendar", "preyear", "nextyear");
        WorkCalendar workCalendar = getView().getControl("workcalendarap");
        // Clicks on the calendar itself also reach click(); its key matches none of the three
        // button prefixes, so only the year refresh and markWorkCalendar run.
        workCalendar.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The first display is the current system year, and setCurYear seeds the cache that later
        // clicks depend on.
        year = Calendar.getInstance().get(Calendar.YEAR);
        setCurYear(year);
        loadWorkCalendar(year);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Requires afterBindData to have stored the year, since Integer.parseInt fails on a
        // missing cache entry.
        year = Integer.parseInt(getPageCache().get("year"));
        if (control.getKey().toLowerCase().startsWith("setworkcalendar")) {
            Map<String, Object> params = new HashMap<>();
            // Passes the model's "year" value to the dialog, not the year being displayed.
            params.put("year", getModel().getValue("year"));
            // 回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "reload");
            // 展示窗口
            showForm("tbd_workcalendar_set", params, closeCallBack, ShowType.Modal);
        } else if (control.getKey().toLowerCase().startsWith("preyear")) {
            // For example, if 2024 is shown it becomes 2023, and loadWorkCalendar redraws only the
            // entries tagged 2023.
            year--;
            loadWorkCalendar(year);
        } else if (control.getKey().toLowerCase().startsWith("nextyear")) {
            year++;
            loadWorkCalendar(year);
        }
        // Runs after every branch, so the label and cache follow the new year before
        // markWorkCalendar reads the cache.
        setCurYear(year);
        WorkCalendar workCalendar = this.getControl("workcalendarap");
        markWorkCalendar(workCalendar);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // 设置弹窗关闭后添加日期
        DynamicObject data = (DynamicObject) event.getReturnData();
        // Closing the dialog without returning data leaves the model unchanged.
        if (EmptyUtil.isNoEmpty(data)) {
            // Rows are generated from the returned settings object, not the model, so the header
            // copy in addSetToData can follow. New rows are appended alongside any existing rows.
            generateDate(data);
            // 将弹窗中设置的值添加到数据中
            addSetToData(data);
            // Redraws the displayed year so rows just generated for it become visible, then flags
            // the page as changed.
            year = Integer.parseInt(getPageCache().get("year"));
            loadWorkCalendar(year);
            getModel().setDataChanged(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("save".equals(op.getOperateKey())) {
            // These header fields are filled only by addSetToData, so a calendar can be saved only
            // after the settings dialog has returned data at least once.
            String expireyearfrom = (String) getModel().getValue("expireyearfrom");
            String expireyearto = (String) getModel().getValue("expireyearto");
            if (EmptyUtil.isAnyoneEmpty(expireyearfrom, expireyearto)) {
                getView().showTipNotification(ResManager.loadKDString("请点击“设置”按钮进行相关设置。", "WorkCalendarEdit_1", "tmc-fbd-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }


    /**
     * Walks day by day from the first day of the start month to the last day of the end month,
     * adding one "entitys" row per day. Each row gets a type from the weekday flags: 4 for a rest
     * day, 2 for a half work day, and 1 otherwise.
     */
    private void generateDate(DynamicObject set) {
        int yearFrom = set.getInt("expireyearfrom");
        int monthFrom = set.getInt("expiremonthfrom");
        int yearTo = set.getInt("expireyearto");
        int monthTo = set.getInt("expiremonthto");
        // 当前日期
        Calendar curDate = Calendar.getInstance();
        curDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DATE), 0, 0, 0);
        // 开始年月
        Calendar fromDate = Calendar.getInstance();
        // Calendar months are zero-based, hence monthFrom - 1; for example, start 2024-03 becomes
        // March 1st, 2024.
        fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);
        // 结束年月
        Calendar toDate = Calendar.getInstance();
        toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
        // The day is first set to 1 so that getActualMaximum measures the target month; end
        // 2024-02 then gives the 29th, and end 2023-02 the 28th.
        toDate.set(yearTo, monthTo - 1, toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // 获取休息日的设置
        boolean[] isRestDay = getRestDays(set);
        // 获取半天工作日的设置
        boolean[] isHalfWorkDay = getHalfWorkDays(set);
        // 需要生成的天数: both ends of the period included
        int days = DateUtils.getDiffDays(fromDate.getTime(), toDate.getTime()) + 1;
        for (int i = 0; i < days; i++) {
            // 给数据添加值: one new entry row a day
            String year = fromDate.get(Calendar.YEAR) + "";
            int index = getModel().createNewEntryRow("entitys");
            getModel().setValue("year", year, index);
            getModel().setValue("workdate", new SimpleDateFormat("yyy-MM-dd").format(fromDate.getTime()), index);
            int dateType = 1;
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
            // Sunday-first arrays; a Saturday uses index 6. A day flagged both rest and half still
            // gets 4, because the rest check comes first.
            if (isRestDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
                dateType = 4;
            } else if (isHalfWorkDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
                dateType = 2;
            } else {
                dateType = 1;
            }
            getModel().setValue("datetype", dateType, index);

            // The date advances after the row is written, so the last pass writes the end date
            // itself.
            fromDate.add(Calendar.DATE, 1);
        }
    }

    /**
     * Copies every weekday flag, the morning and afternoon times and the period fields from the
     * dialog result into the header. Later dialog opens then see these values through the
     * serialized "set" parameter, and save sees the period fields.
     */
    private void addSetToData(DynamicObject set) {
        getModel().setValue("issunrest", set.get("issunrest"));
        getModel().setValue("ismonrest", set.get("ismonrest"));
        getModel().setValue("istuerest", set.get("istuerest"));
        getModel().setValue("iswedrest", set.get("iswedrest"));
        getModel().setValue("isthurest", set.get("isthurest"));
        getModel().setValue("isfrirest", set.get("isfrirest"));
        getModel().setValue("issatrest", set.get("issatrest"));
        getModel().setValue("ishalfsunrest", set.get("ishalfsunrest"));
        getModel().setValue("ishalfmonrest", set.get("ishalfmonrest"));
        getModel().setValue("ishalftuerest", set.get("ishalftuerest"));
        getModel().setValue("ishalfwedrest", set.get("ishalfwedrest"));
        getModel().setValue("ishalfthurest", set.get("ishalfthurest"));
        getModel().setValue("ishalffrirest", set.get("ishalffrirest"));
        getModel().setValue("ishalfsatrest", set.get("ishalfsatrest"));
        getModel().setValue("hourofbegintimeam", set.get("hourofbegintimeam"));
        getModel().setValue("minofbegintimeam", set.get("minofbegintimeam"));
        getModel().setValue("hourofendtimeam", set.get("hourofendtimeam"));
        getModel().setValue("minofendtimeam", set.get("minofendtimeam"));
        getModel().setValue("hourofbegintimepm", set.get("hourofbegintimepm"));
        getModel().setValue("minofbegintimepm", set.get("minofbegintimepm"));
        getModel().setValue("hourofendtimepm", set.get("hourofendtimepm"));
        getModel().setValue("minofendtimepm", set.get("minofendtimepm"));
        getModel().setValue("expireyearfrom", set.get("expireyearfrom"));
        getModel().setValue("expiremonthfrom", set.get("expiremonthfrom"));
        getModel().setValue("expireyearto", set.get("expireyearto"));
        getModel().setValue("expiremonthto", set.get("expiremonthto"));
    }


    /**
     * Opens formId in edit status with the given params. The model's id is passed as the primary
     * key only when it is non-null and non-zero. The whole current data entity is added as JSON
     * under "set", so the dialog also sees unsaved values. The callback is attached only when one
     * is supplied.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        // 打开表单
        BaseShowParameter param = new BaseShowParameter();
        // 打开形式
        param.getOpenStyle().setShowType(showType);
        // 表单标识
        param.setFormId(formId);
        // 单据状态
        param.setBillStatus(BillOperationStatus.EDIT);
        // 传递参数
        param.setCustomParams(params);
        Long id = (Long) getModel().getValue("id");
        if (id != null && id != 0) {
            param.setPkId(id);
        }
        param.getCustomParams().put("set", SerializationUtils.toJsonString(getModel().getDataEntity()));
        // 回调
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        getView().showForm(param);
    }

    /**
     * Writes the cache entry that click, closedCallBack and markWorkCalendar parse, and shows the
     * same year on the label.
     */
    private void setCurYear(int year) {
        getPageCache().put("year", String.valueOf(year));
        Label label = getControl("yearshow");
        label.setText(String.valueOf(year));
    }

    /**
     * Acts only when the control reports selected dates. Only the first date is parsed into the
     * new row, while setDateTypeCallBack receives the whole list with the chosen type. The row is
     * tagged with the cached year, not the year of the date.
     */
    private void markWorkCalendar(WorkCalendar workCalendar) {
        List<String> dateList = workCalendar.getDateList();
        if (EmptyUtil.isNoEmpty(dateList)) {
            // 日期类型
            String dateType = workCalendar.getDateType();
            // year、workdate、datetype, on one new entry row
            year = Integer.parseInt(getPageCache().get("year"));
            Date workDate = null;
            try {
                workDate = new SimpleDateFormat("yyy-MM-dd").parse(dateList.get(0));
            } catch (ParseException e) {
                LOGGER.error(e);
            }
            int index = getModel().createNewEntryRow("entitys");
            getModel().setValue("year", year, index);
            getModel().setValue("workdate", workDate, index);
            getModel().setValue("datetype", dateType, index);
            workCalendar.setDateTypeCallBack(dateList, dateType);
            getModel().setDataChanged(true);
        }
    }

    /**
     * Sends the control the year and the entries tagged with that year as workdate/datetype string
     * pairs. After setData, it applies each entry's type to its single date through
     * setDateTypeCallBack. Entries for other years are left out.
     */
    private void loadWorkCalendar(int year) {
        WorkCalendar workCalendar = getControl("workcalendarap");
        DynamicObjectCollection entries = getModel().getEntryEntity("entitys");
        List<Map<String, String>> workDataList = new ArrayList<>();
        for (DynamicObject entry : entries) {
            if (entry.getInt("year") == year) {
                Map<String, String> date = new HashMap<>();
                // Formatted with the same pattern that generateDate writes and markWorkCalendar
                // parses.
                date.put("workdate", new SimpleDateFormat("yyy-MM-dd").format(entry.getDate("workdate")));
                date.put("datetype", entry.getString("datetype"));
                workDataList.add(date);
            }
        }
        workCalendar.setYear(year);
        workCalendar.setWorkDataList(workDataList);
        workCalendar.setData();
        for (Map<String, String> workData : workDataList) {
            List<String> dateList = new ArrayList<>();
            dateList.add(workData.get("workdate"));
            workCalendar.setDateTypeCallBack(dateList, workData.get("datetype"));
        }
    }

    /**
     * Rest flags in Sunday-to-Saturday order, matching the DAY_OF_WEEK - 1 index used in
     * generateDate.
     */
    public static boolean[] getRestDays(DynamicObject workCalendar) {
        return new boolean[]{
                workCalendar.getBoolean("issunrest"),
                workCalendar.getBoolean("ismonrest"),
                workCalendar.getBoolean("istuerest"),
                workCalendar.getBoolean("iswedrest"),
                workCalendar.getBoolean("isthurest"),
                workCalendar.getBoolean("isfrirest"),
                workCalendar.getBoolean("issatrest")
        };
    }

    /**
     * Half-day flags in the same Sunday-first order as getRestDays, so both arrays share one index
     * per weekday.
     */
    public static boolean[] getHalfWorkDays(DynamicObject workCalendar) {
        return new boolean[]{
                workCalendar.getBoolean("ishalfsunrest"),
                workCalendar.getBoolean("ishalfmonrest"),
                workCalendar.getBoolean("ishalftuerest"),
                workCalendar.getBoolean("ishalfwedrest"),
                workCalendar.getBoolean("ishalfthurest"),
                workCalendar.getBoolean("ishalffrirest"),
                workCalendar.getBoolean("ishalfsatrest"),
        };
    }
}
