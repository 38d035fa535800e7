// Part of the host stand-in (no platform counterpart): the platform's standard actions of an
// operation and the status checks that come with them. save stores; submit, unsubmit, audit and
// unaudit move the bill status (billstatus, or status on base data) between A, B and C; delete
// removes (a bill only while it is saved, not submitted or audited); enable and disable set
// enable; change makes the record's change bill (<entity>.change.target). Any other type does
// nothing itself. Then each sets the fields its metadata names (<entity>.<operation>.set, e.g.
// settle sets issettle).
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.ErrorLevel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

final class Standard {

    /** The status a bill must have before the action, and the one it has after it. */
    private static final Map<String, String[]> STATUS = Map.of(
        "submit", new String[]{"A", "B"},
        "unsubmit", new String[]{"B", "A"},
        "audit", new String[]{"B", "C"},
        "unaudit", new String[]{"C", "A"});

    private Standard() {
    }

    /** Whether the type is one of the standard actions above. */
    static boolean acts(String type) {
        return STATUS.containsKey(type)
            || List.of("save", "delete", "directdelete", "enable", "disable", "change").contains(type);
    }

    static List<Integer> check(String type, ExtendedDataEntity[] bills, OperationResult result) {
        List<Integer> failed = new ArrayList<>();
        String[] move = STATUS.get(type);
        for (ExtendedDataEntity extended : bills) {
            DynamicObject bill = extended.getDataEntity();
            String status = bill.getString(statusField(bill));
            boolean blank = status == null || status.trim().isEmpty();
            boolean refused = move != null ? !(blank && "A".equals(move[0]) || move[0].equals(status))
                : ("delete".equals(type) && bill.containsProperty("billstatus") && !blank && !"A".equals(status));
            if (refused) {
                failed.add(extended.getDataEntityIndex());
                result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), String.format(
                    "%s: the %s operation is not allowed in status %s.", extended.getBillNo(), type, status),
                    ErrorLevel.Error));
            }
        }
        return failed;
    }

    static void act(String type, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String statusField = statusField(bill);
            switch (type) {
                case "change":
                    changeBill(entity, bill);
                    break;
                case "save":
                    if (bill.getString(statusField) == null || bill.getString(statusField).trim().isEmpty()) {
                        bill.set(statusField, "A");
                    }
                    Store.save(bill);
                    break;
                case "delete":
                case "directdelete":
                    Store.delete(entity, bill.getPkValue());
                    break;
                case "enable":
                case "disable":
                    bill.set("enable", "enable".equals(type) ? "1" : "0");
                    Store.save(bill);
                    break;
                default:
                    if (STATUS.containsKey(type)) {
                        bill.set(statusField, STATUS.get(type)[1]);
                        Store.save(bill);
                    }
            }
            String fields = Registry.get(entity + "." + type + ".set");
            if (fields != null) {
                JSON.parseObject(fields).forEach(bill::set);
                Store.save(bill);
            }
        }
    }

    /**
     * The change bill of a record (srcbillpk, srcbilltype, createtime, billno by its code rule), with
     * a row (fieldname, oldvalue, newvalue) for each field edited against the stored record.
     */
    private static void changeBill(String entity, DynamicObject bill) {
        String target = Registry.get(entity + ".change.target");
        if (target == null) {
            return;
        }
        DynamicObject stored = Store.load(entity, bill.getPkValue(), null);
        DynamicObject change = Store.create(target);
        change.set("srcbillpk", String.valueOf(bill.getPkValue()));
        change.set("srcbilltype", entity);
        change.set("createtime", new Date());
        change.set("billno", CodeRuleHelper.generateNumber(target, change,
            String.valueOf(RequestContext.get().getOrgId()), null));
        for (String name : Store.names(bill)) {
            Object now = bill.get(name);
            Object before = stored == null ? null : stored.get(name);
            if (!(now instanceof DynamicObjectCollection) && !Query.same(now, before)) {
                DynamicObject row = change.getDynamicObjectCollection("entryentity").addNew();
                row.set("fieldname", name);
                row.set("oldvalue", text(before));
                row.set("newvalue", text(now));
            }
        }
        Store.save(change);
    }

    /** A value as the change bill shows it: a reference by its pk, a date as yyyy-MM-dd. */
    private static String text(Object value) {
        Object shown = Json.of(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        return shown == null ? null : shown.toString();
    }

    private static String statusField(DynamicObject bill) {
        return !bill.containsProperty("billstatus") && bill.containsProperty("status") ? "status" : "billstatus";
    }
}
