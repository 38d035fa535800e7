// Part of the host stand-in (no platform counterpart): opens a form or list from a scenario
// step and plays the user's actions on it, for the runner and tests.
//   {"form": formId, "id": pk, "params": {...}, "parentCache": {...}, "parentParams": {...}}
//        a bill or base data form, new without "id"; "parentCache" and "parentParams" give it a
//        parent page holding those cache entries and custom parameters (whole numbers as long)
//   {"list": entity, "params": {...}}                                  the entity's list
// Actions, each on the open modal child if there is one:
//   {"set": field, "value": v, "row": n}   {"addRow": entry}   {"deleteRow": entry, "row": n}
//   {"focusRow": entry, "row": n}   {"click": key}   {"op": key}   {"answer": "Yes"|"No"|"Cancel"}
//   {"f7": field, "row": n, "pick": [pk]}   {"viewDetail": field, "row": n}   {"select": [pk]}
//   {"return": value}
//   {"link": field, "row": n} (a form's entry row)   {"link": field, "id": pk, "entryId": pk} (a list row)
//   {"op": key, "params": {...}} an operation with parameters (entryId)   {"item": key, "op": key}
//   a toolbar item bound to an operation   {"openBill": pk}  a list opens one of its bills (null: new)
//   {"check": tree, "node": id} / {"uncheck": ...}   {"drag": tree, "node": id, "to": parentId}
//   {"search": key, "text": t}
//   {"click": key, "value": v} (v: what the client sends with the click, as a calendar's dates)
//   {"clickNode": tree, "node": id}   {"import": {field: {"importprop": k, k: v}}}
//   {"filter": gridKey, "rows": [{"fieldName": f, "compareType": c, "value": v}]}  a filter grid
// After each action the client calls back what the form asked of it (addClientCallBack).
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;

public final class Forms {

    private Forms() {
    }

    public static FormView open(JSONObject step) {
        FormShowParameter parameter;
        if (step.containsKey("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(step.getString("list"));
            parameter = list;
        } else {
            BaseShowParameter form = new BaseShowParameter();
            form.setFormId(step.getString("form"));
            form.setPkId(step.get("id"));
            form.setBillStatus(step.containsKey("id") ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW);
            form.setStatus(step.containsKey("id") ? OperationStatus.EDIT : OperationStatus.ADDNEW);
            parameter = form;
        }
        if (step.containsKey("params")) {
            parameter.getCustomParams().putAll(step.getJSONObject("params"));
        }
        Map<String, String> cache = step.getObject("parentCache", Map.class);
        Map<String, Object> params = new HashMap<>();
        if (step.containsKey("parentParams")) {
            step.getJSONObject("parentParams").forEach((name, value) ->
                params.put(name, value instanceof Integer ? Long.valueOf((Integer) value) : value));
        }
        return FormView.open(parameter, cache == null && params.isEmpty() ? null
            : FormView.parentPage(cache == null ? Map.of() : cache, params));
    }

    /** Plays the action; an exception a plug-in throws is shown as the platform does, as an error. */
    public static void act(FormView root, JSONObject action) {
        FormView view = root.active();
        try {
            dispatch(view, action);
        } catch (RuntimeException e) {
            view.fail(e);
        }
    }

    private static void dispatch(FormView view, JSONObject action) {
        int row = action.containsKey("row") ? action.getIntValue("row") : -1;
        if (action.containsKey("set")) {
            view.set(action.getString("set"), action.get("value"), row);
        } else if (action.containsKey("addRow")) {
            view.addRow(action.getString("addRow"));
        } else if (action.containsKey("deleteRow")) {
            view.deleteRow(action.getString("deleteRow"), row);
        } else if (action.containsKey("focusRow")) {
            view.focusRow(action.getString("focusRow"), row);
        } else if (action.containsKey("click")) {
            view.click(action.getString("click"), action.get("value"));
        } else if (action.containsKey("item")) {
            view.itemClick(action.getString("item"), action.getString("op"));
        } else if (action.containsKey("clickNode")) {
            ((TreeView) view.getControl(action.getString("clickNode"))).click(action.getString("node"));
        } else if (action.containsKey("import")) {
            view.importData(action.getJSONObject("import"));
        } else if (action.containsKey("op")) {
            view.doOperation(action.getString("op"), action.containsKey("params")
                ? action.getJSONObject("params") : new JSONObject());
        } else if (action.containsKey("openBill")) {
            view.showBill(action.get("openBill"));
        } else if (action.containsKey("check") || action.containsKey("uncheck")) {
            String tree = action.containsKey("check") ? action.getString("check") : action.getString("uncheck");
            ((TreeView) view.getControl(tree)).check(action.getString("node"), action.containsKey("check"));
        } else if (action.containsKey("drag")) {
            ((TreeView) view.getControl(action.getString("drag"))).drag(action.getString("node"), action.getString("to"));
        } else if (action.containsKey("search")) {
            ((Search) view.getControl(action.getString("search"))).search(action.getString("text"));
        } else if (action.containsKey("answer")) {
            view.answer(action.getString("answer"));
        } else if (action.containsKey("f7")) {
            view.f7(action.getString("f7"), row, new ArrayList<>(action.getJSONArray("pick")));
        } else if (action.containsKey("viewDetail")) {
            view.viewDetail(action.getString("viewDetail"), row);
        } else if (action.containsKey("select")) {
            view.select(new ArrayList<>(action.getJSONArray("select")));
        } else if (action.containsKey("link") && action.containsKey("id")) {
            view.hyperLink(action.getString("link"), action.get("id"), action.get("entryId"));
        } else if (action.containsKey("link")) {
            view.hyperLink(action.getString("link"), row);
        } else if (action.containsKey("return")) {
            view.returnAndClose(action.get("return"));
        } else if (action.containsKey("filter")) {
            FilterCondition condition = new FilterCondition();
            condition.setFilterRow(action.getJSONArray("rows").toJavaList(SimpleFilterRow.class));
            ((FilterGrid) view.getControl(action.getString("filter"))).SetValue(condition);
        } else {
            throw new IllegalArgumentException("unknown form action " + action);
        }
        view.runClientCallBacks();
    }
}
