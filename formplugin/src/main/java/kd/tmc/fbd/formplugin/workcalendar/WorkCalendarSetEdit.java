/*
 * Backs a dialog that edits work calendar settings: weekly fixed rest days, half workdays, morning
 * and afternoon working hours, and a validity period given as year and month. At initialize, the
 * two year dropdowns are filled with 100 years starting at the current year. After new data is
 * created, a JSON map passed as the custom parameter "set" is copied into the model, and the
 * period start is then reset to the current year and month. On the "ok" operation, changed data
 * runs through four checks in a fixed order; if all pass, the data entity is returned to the
 * parent view and the dialog closes.
 */
package kd.tmc.fbd.formplugin.workcalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;

public class WorkCalendarSetEdit extends AbstractFormPlugin implements IConfirmCallBack {

	public final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");

	@Override
	public void initialize() {
		super.initialize();

		// ---属性初始化---
		initProperty();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * 创建新数据后，将传入的设置回填到模型，并将有效期间开始设为当前年月
	 * 
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The map's keys must match the field names that addSetToData reads; any key absent from
		// the JSON puts null into that field.
		String param = (String) this.getView().getFormShowParameter().getCustomParam("set");
		@SuppressWarnings("unchecked")
		Map<String, Object> set = SerializationUtils.fromJsonString(param, Map.class);
		addSetToData(set);

		Calendar cal = Calendar.getInstance();

		// This runs after addSetToData, so the passed-in expireyearfrom and expiremonthfrom are
		// always overwritten. Calendar.MONTH is zero-based, so March gives 2 and is stored as 3.
		getModel().setValue("expireyearfrom", cal.get(Calendar.YEAR));
		getModel().setValue("expiremonthfrom", cal.get(Calendar.MONTH) + 1);

	}

	/**
	 * Each value is written to the model field with the same name as its key, with no conversion
	 * or defaulting.
	 */
	private void addSetToData(Map<String, Object> set) {
		// 将传入的设置逐项写回模型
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

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		Object source = args.getSource();
		if (source instanceof AbstractOperate) {
			AbstractOperate op = (AbstractOperate) source;
			if ("ok".equalsIgnoreCase(op.getOperateKey())) {
				// An untouched form closes without validating and without returning anything to
				// the parent.
				if (!getModel().getDataChanged()) {
					getView().close();
					return;
				}
				// When a check fails, its tip is already shown and the method falls through
				// without closing, so the dialog stays open for correction.
				if (validate()) {
					this.getView().returnDataToParent(getModel().getDataEntity());
					// The changed flag is cleared only after the entity has been handed to the
					// parent, so the closing view no longer sees the entity as modified.
					getModel().setDataChanged(false);
					this.getView().close();
					return;
				}
			}
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);

	}

	/**
	 * The checks short-circuit, so only the first failing rule's tip appears. The two time checks
	 * can also write 0 into empty hour or minute fields as a side effect, even when validation
	 * then fails.
	 */
	private boolean validate() {
		// 1、同一时间不能既是半天工作日也是固定休息日
		if (!dateExclusionValidate()) {
			return false;
		}
		// 2、上午时间段：结束时间要大于开始时间
		if (!amTimeValidate()) {
			return false;
		}
		// 3、下午时间段：结束时间要大于开始时间
		if (!pmTimeValidate()) {
			return false;
		}
		// 4、有效期间-开始:截止日期要大于等于开始日期
		if (!expireDateValidate()) {
			return false;
		}
		return true;
	}

	private boolean amTimeValidate() {
		boolean result = false;
		DynamicObject dataEntity = getDynamicObject();
		// Because || short-circuits, only the first empty field of the four is set to 0. For
		// example, if the begin hour is empty it becomes 0 and the other three are not examined.
		if (nullToZero(dataEntity, "hourofbegintimeam") || nullToZero(dataEntity, "minofbegintimeam") || nullToZero(dataEntity, "hourofendtimeam")
				|| nullToZero(dataEntity, "minofendtimeam")) {
			this.getView().showTipNotification(ResManager.loadKDString("工作日上午时间必须录入。", "WorkCalendarSetEdit_1", "tmc-fbd-formplugin", new Object[0]));
			return result;
		}
		// The result of DateUtils.compareHourAndMinute is taken directly as pass or fail for the
		// begin/end pair; true lets validation continue.
		result = DateUtils.compareHourAndMinute(dataEntity.getInt("hourofbegintimeam"), dataEntity.getInt("minofbegintimeam"), dataEntity.getInt("hourofendtimeam"),
				dataEntity.getInt("minofendtimeam"));
		if (!result) {
			this.getView().showTipNotification(ResManager.loadKDString("工作日上午结束时间必须晚于开始时间。", "WorkCalendarSetEdit_0", "tmc-fbd-formplugin", new Object[0]));
		}
		return result;
	}

	/**
	 * Returns true when the value is null or its string form is empty, and writes 0 into the
	 * entity in that case. A stored 0 counts as entered, so 0:00 passes the presence check.
	 */
	private boolean nullToZero(DynamicObject dataEntity, String propertyName) {
		Object property = dataEntity.get(propertyName);
		if (property == null || property.toString().length() == 0) {
			dataEntity.set(propertyName, 0);
			return true;
		}
		return false;
	}

	// 1、同一时间不能既是半天工作日也是固定休息日
	private boolean dateExclusionValidate() {
		boolean result = true;

		// Both arrays use the same day index, 0 for Sunday through 6 for Saturday, so equal
		// positions refer to the same weekday.
		boolean[] isRestDay = getRestDays(getModel().getDataEntity());
		boolean[] isHalfWorkDay = getHalfWorkDays(getModel().getDataEntity());

		// Both helpers always return seven elements, so this early return does not fire with the
		// shown helpers.
		if (isRestDay.length != isHalfWorkDay.length) {
			return result;
		}

		// Stops at the first weekday ticked in both arrays; for example, Saturday ticked as both
		// rest day and half workday fails at index 6.
		for (int i = 0; i < isRestDay.length; i++) {
			if (isRestDay[i] && isHalfWorkDay[i]) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。", "WorkCalendarSetEdit_2", "tmc-fbd-formplugin", new Object[0]));
				break;
			}
		}

		return result;
	}

	private boolean pmTimeValidate() {
		boolean result = false;
		DynamicObject dataEntity = getDynamicObject();
		if (nullToZero(dataEntity, "hourofbegintimepm") || nullToZero(dataEntity, "minofbegintimepm") || nullToZero(dataEntity, "hourofendtimepm")
				|| nullToZero(dataEntity, "minofendtimepm")) {
			this.getView().showTipNotification(ResManager.loadKDString("工作日下午时间必须录入。", "WorkCalendarSetEdit_4", "tmc-fbd-formplugin", new Object[0]));
			return result;
		}
		result = DateUtils.compareHourAndMinute(dataEntity.getInt("hourofbegintimepm"), dataEntity.getInt("minofbegintimepm"), dataEntity.getInt("hourofendtimepm"),
				dataEntity.getInt("minofendtimepm"));
		if (!result) {
			this.getView().showTipNotification(ResManager.loadKDString("工作日下午结束时间必须晚于开始时间。", "WorkCalendarSetEdit_3", "tmc-fbd-formplugin", new Object[0]));
		}
		return result;
	}

	private boolean expireDateValidate() {

		DynamicObject dataEntity = getDynamicObject();

		// Only null is treated as missing here, unlike the time checks, which also treat an empty
		// string as missing.
		if (dataEntity.get("expireyearfrom") == null || dataEntity.get("expiremonthfrom") == null || dataEntity.get("expireyearto") == null
				|| dataEntity.get("expiremonthto") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("有效期间不能为空。", "WorkCalendarSetEdit_6", "tmc-fbd-formplugin", new Object[0]));
			return false;
		}

		int yearFrom = dataEntity.getInt("expireyearfrom");
		int monthFrom = dataEntity.getInt("expiremonthfrom");
		int yearTo = dataEntity.getInt("expireyearto");
		int monthTo = dataEntity.getInt("expiremonthto");

		// The comparison is by year and then by month. From year Y month 5 to year Y month 4
		// fails, to year Y+1 month 1 passes, and an equal year and month passes.
		if (yearTo < yearFrom || (yearTo == yearFrom && monthTo < monthFrom)) {
			this.getView().showTipNotification(ResManager.loadKDString("有效期间结束日期不得早于开始日期。", "WorkCalendarSetEdit_5", "tmc-fbd-formplugin", new Object[0]));
			return false;
		}

		return true;
	}

	private DynamicObject getDynamicObject() {
		return this.getModel().getDataEntity();
	}

	private void initProperty() {
		// The year list is based on the date when the form initializes, not on any year passed in
		// through "set".
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);

		genYearComboItems("expireyearfrom", currentYear);
		genYearComboItems("expireyearto", currentYear);

	}

	private void genYearComboItems(String propertyName, int currentYear) {
		ComboEdit propertyField = this.getControl(propertyName);
		List<ComboItem> propertyItems = new ArrayList<>(100);

		// Offers the years currentYear through currentYear+99. Each item's caption and value are
		// both the year as a string, and earlier years are not listed.
		for (int i = 0; i < 100; i++) {
			String year = String.valueOf(currentYear + i);

			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(year));
			comboItem.setValue(year);

			propertyItems.add(comboItem);
		}

		propertyField.setComboItems(propertyItems);
	}

	/** 按周日、周一、周二依次获取是否勾选了固定休息日 */
	public static boolean[] getRestDays(DynamicObject workCalendar) {
		// The position order here must match getHalfWorkDays, because dateExclusionValidate
		// compares the two arrays index by index.
		return new boolean[] { workCalendar.getBoolean("issunrest"), workCalendar.getBoolean("ismonrest"), workCalendar.getBoolean("istuerest"),
				workCalendar.getBoolean("iswedrest"), workCalendar.getBoolean("isthurest"), workCalendar.getBoolean("isfrirest"),
				workCalendar.getBoolean("issatrest") };
	}

	/** 按周日、周一、周二依次获取是否勾选了半工作日 */
	public static boolean[] getHalfWorkDays(DynamicObject workCalendar) {
		return new boolean[] { workCalendar.getBoolean("ishalfsunrest"), workCalendar.getBoolean("ishalfmonrest"),
				workCalendar.getBoolean("ishalftuerest"), workCalendar.getBoolean("ishalfwedrest"), workCalendar.getBoolean("ishalfthurest"),
				workCalendar.getBoolean("ishalffrirest"), workCalendar.getBoolean("ishalfsatrest") };
	}

}
