// Stand-in of the platform's work calendar control: the dates the user picked and the day type
// chosen for them come with the click on it (host.FormView.click posts them); the view records
// the year shown and each date's day type.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import host.FormView;

public class WorkCalendar extends Control {

    private final List<String> dateList = new ArrayList<>();
    private String dateType;
    private int year;
    private final Map<String, String> days = new TreeMap<>();

    public WorkCalendar(String key, FormView view) {
        super(key, view);
    }

    /** The client's part of a click: {"dates": [yyyy-MM-dd], "dateType": type}, or null. */
    @Override
    public void post(Object value) {
        JSONObject posted = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        dateList.clear();
        if (posted.containsKey("dates")) {
            dateList.addAll(posted.getJSONArray("dates").toJavaList(String.class));
        }
        dateType = posted.getString("dateType");
    }

    public List<String> getDateList() {
        return dateList;
    }

    public String getDateType() {
        return dateType;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /** The days of the year shown, before setData draws them. */
    public void setWorkDataList(List<Map<String, String>> workDataList) {
        days.clear();
        workDataList.forEach(day -> days.put(day.get("workdate"), day.get("datetype")));
    }

    public void setData() {
        show();
    }

    public void setDateTypeCallBack(List<String> dates, String type) {
        dates.forEach(date -> days.put(date, type));
        show();
    }

    private void show() {
        view.record("calendar", getKey(),
            new JSONObject(true).fluentPut("year", year).fluentPut("days", new TreeMap<>(days)));
    }
}
