/*
 * Loads a scenario JSON file into the store with Scenario.load, then runs its "steps" array in
 * file order and prints one JSON line per step. run picks the branch by the first of the keys op,
 * call, form/list or show that the step has, in that order. Operation, call and form/list steps,
 * and a step with none of these keys, end with a "changed" map built by changed() from
 * Store.takeChanged. Steps share the store, so each step sees what earlier steps wrote.
 */
package example;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import host.FormView;
import host.Forms;
import host.Json;
import host.Metadata;
import host.Operations;
import host.Registry;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The runner: plays the host's part. It fills the store from a scenario file (see host.Scenario),
 * runs its steps and prints one JSON object a step. Steps:
 *   {"op": key, "entity": e, "ids": [...], "options": {name: value}}  an operation; an id may be
 *                                          a bill as edited, {"id": id, field: value, ...}
 *   {"call": class, "method": m, "args": [...]}                      a public method
 *   {"show": entity, "ids": [...]}                                   stored records
 *   {"form": formId, ..., "actions": [...]} / {"list": entity, ...}  a form or list and the
 *                                                                    user's actions (host.Forms)
 */
public class Runner {

    public static void main(String[] args) throws Exception {
        // args[0] is the scenario path and the file is read as UTF-8. Feature.OrderedField keeps
        // keys in file order, so options and the fields of edited bills are applied in the order
        // they are written.
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
            Feature.OrderedField);
        Scenario.load(scenario);
        // Each step must be a JSON object, or the cast fails. If "steps" is absent, getJSONArray
        // returns null and the loop throws.
        for (Object step : scenario.getJSONArray("steps")) {
            // A view's recorded state is printed again after each action: written out, not as $ref.
            System.out.println(JSON.toJSONString(run((JSONObject) step),
                SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    static JSONObject run(JSONObject step) throws Exception {
        // The ordered JSONObject keeps the printed keys in the order they are put.
        JSONObject out = new JSONObject(true);
        // A step with both "op" and "call" is run as an operation, because this test comes first.
        if (step.containsKey("op")) {
            out.put("op", step.getString("op"));
            out.put("entity", step.getString("entity"));
            OperateOption option = OperateOption.create();
            JSONObject options = step.getJSONObject("options");
            if (options != null) {
                // Every option is passed as its string form. For example, {"limit": 3} sets
                // variable "limit" to "3", and a null value becomes "null".
                options.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
            }
            // bills rewrites the ids array, so plain ids pass through and objects become edited
            // bills. A step with no "ids" fails here.
            OperationResult result = Operations.execute(step.getString("op"), step.getString("entity"),
                bills(step.getString("entity"), step.getJSONArray("ids").toArray()), option);
            out.put("success", result.isSuccess());
            out.put("successIds", result.getSuccessPkIds());
            JSONArray errors = new JSONArray();
            // Each error is reported with the primary key it names, so the output shows which bill
            // failed.
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                errors.add(new JSONObject(true).fluentPut("id", error.getPkValue()).fluentPut("message", error.getMessage()));
            }
            out.put("errors", errors);
        } else if (step.containsKey("call")) {
            out.put("call", step.getString("call") + "." + step.getString("method"));
            try {
                out.put("returned", Json.of(call(step)));
            } catch (java.lang.reflect.InvocationTargetException e) {
                out.put("error", e.getCause().getMessage());
            }
        } else if (step.containsKey("form") || step.containsKey("list")) {
            FormView view;
            try {
                view = Forms.open(step);
            } catch (RuntimeException e) {
                // A plug-in threw while the form opened: the platform shows the error.
                out.put("form", step.containsKey("form") ? step.getString("form") : step.getString("list"));
                // A null message falls back to toString, so at least the exception class is shown.
                out.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
                // The changes are reported even when the open fails, so writes a plug-in made
                // before throwing still appear.
                out.put("changed", changed());
                return out;
            }
            out.put("opened", view.report());
            JSONArray actions = new JSONArray();
            JSONArray steps = step.getJSONArray("actions");
            // A step without "actions" only reports the opened view.
            for (Object action : steps == null ? new JSONArray() : steps) {
                Forms.act(view, (JSONObject) action);
                // The report is taken after each action, so each entry shows the view's state at
                // that point in the sequence.
                actions.add(new JSONObject(true).fluentPut("action", action).fluentPut("view", view.report()));
            }
            out.put("actions", actions);
        } else if (step.containsKey("show")) {
            out.put("show", step.getString("show"));
            JSONArray records = new JSONArray();
            for (Object id : step.getJSONArray("ids")) {
                records.add(Json.of(Store.load(step.getString("show"), id, null)));
            }
            out.put("records", records);
            // A show step returns before changed() is called, so its output has no "changed" key.
            return out;
        }
        // Steps with none of the recognised keys also end here, with only "changed" in the output.
        out.put("changed", changed());
        return out;
    }

    /** An id, or a bill as edited: {"id": .., field: value}, the stored bill with those values set. */
    private static Object[] bills(String entity, Object[] items) {
        // The array is changed in place, and ids that are not JSON objects are left as they are.
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof JSONObject) {
                DynamicObject edited = Scenario.record(Metadata.type(entity), (JSONObject) items[i]);
                // The edited record supplies the primary key that selects the stored bill.
                DynamicObject bill = Store.load(entity, edited.getPkValue(), null);
                if (bill != null) {
                    // Only the names Store.names gives for the edited record are copied. For
                    // example, {"id": 5, "amount": 10} with bill 5 stored yields bill 5 with
                    // amount set to 10 and its other values kept.
                    Store.names(edited).forEach(name -> bill.set(name, edited.get(name)));
                }
                // If no bill with that id is stored, the edited record itself is passed on.
                items[i] = bill == null ? edited : bill;
            }
        }
        return items;
    }

    private static Object call(JSONObject step) throws Exception {
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Object target = Registry.newInstance(step.getString("call"));
        // getMethods lists public methods, inherited ones included. The first one whose name and
        // parameter count match is invoked, so overloads of the same arity are not told apart by
        // type.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(step.getString("method")) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    // Each JSON argument is converted to the declared generic type. For example, 7
                    // becomes a long for a long parameter, and [1, 2] becomes a List<Long> for a
                    // List<Long> parameter.
                    values[i] = TypeUtils.cast(args.get(i), method.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(step.getString("call") + "." + step.getString("method"));
    }

    /**
     * Each changed record is reloaded at report time, so the output shows its current state. A
     * record that no longer loads is shown as {"id": id, "deleted": true}.
     */
    private static JSONObject changed() {
        JSONObject changed = new JSONObject(true);
        for (Map.Entry<String, List<Object>> entry : Store.takeChanged().entrySet()) {
            JSONArray records = new JSONArray();
            for (Object id : entry.getValue()) {
                Object record = Json.of(Store.load(entry.getKey(), id, null));
                records.add(record == null ? new JSONObject().fluentPut("id", id).fluentPut("deleted", true) : record);
            }
            changed.put(entry.getKey(), records);
        }
        return changed;
    }
}
