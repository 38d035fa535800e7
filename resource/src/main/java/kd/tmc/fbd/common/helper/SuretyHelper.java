/*
 * Keeps credit-limit and debt bills in step with surety bills. writeBackIsSurety compares the bill
 * as edited with its stored version and collects, by entity, which linked bills should have
 * issurety turned on or off. writeBackToDB then writes those flags. writeBackToBizBill recomputes
 * totalsuretymoney for each debt bill the given bills link now or linked when last stored.
 * getLinks is the shared reader of both entry grids.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金存入单回写：授信额度单和债务单据的是否担保（issurety），债务单据的业务台账（totalsuretymoney，
 * 保证金担保的金额合计，按债务币别）
 */
public class SuretyHelper {

    private static final String CREDIT_LIMIT = "cfm_creditlimit";
    private static final String SURETY_BILL = "fbd_suretybill";
    private static final String IS_SURETY = "issurety";
    private static final String TOTAL_SURETY = "totalsuretymoney";

    /**
     * 收集是否担保的变化：单据现在关联的授信额度单和债务单据置为是（onMap），已保存的单据关联过、
     * 现在不再关联的置为否（offMap），均按实体编码分组
     */
    public static void writeBackIsSurety(DynamicObject suretyBill, Map<String, List<Long>> onMap,
                                         Map<String, List<Long>> offMap) {
        // Links come from the bill in hand, so unsaved edits count; they are added to onMap even
        // when the bill was never stored.
        Map<String, List<Long>> links = getLinks(suretyBill);
        links.forEach((entity, ids) -> onMap.computeIfAbsent(entity, k -> new ArrayList<>()).addAll(ids));
        // The stored version is reloaded by pk. It is null for a bill not yet saved, and then
        // nothing is turned off.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(suretyBill.getPkValue(), SURETY_BILL);
        if (stored == null) {
            return;
        }
        // An id linked before but absent now goes to offMap. Example: stored debt ids {1, 2} and
        // current {2, 3} give onMap 2 and 3, and offMap 1.
        getLinks(stored).forEach((entity, ids) -> ids.stream()
            .filter(id -> !links.getOrDefault(entity, new ArrayList<>()).contains(id))
            .forEach(id -> offMap.computeIfAbsent(entity, k -> new ArrayList<>()).add(id)));
    }

    /**
     * 将是否担保写回数据库，先置否再置是，同一单据两者皆有时为是
     */
    public static void writeBackToDB(Map<String, List<Long>> onMap, Map<String, List<Long>> offMap) {
        // Order matters: offMap is written first, so an id present in both maps ends as true.
        writeIsSurety(offMap, false);
        writeIsSurety(onMap, true);
    }

    /**
     * 移除不回写是否担保的债务类型：其实体没有是否担保字段
     */
    public static void removeNotWriteBack(Map<String, List<Long>> typeToIds) {
        // Mutates the caller's map. A key is dropped when it is empty or when its entity type
        // declares no issurety property.
        typeToIds.keySet().removeIf(type -> EmptyUtil.isEmpty(type)
            || EntityMetadataCache.getDataEntityType(type).getProperties().get(IS_SURETY) == null);
    }

    /**
     * 回写业务台账：重算单据关联的（及已保存时关联过的）债务单据的保证金担保金额合计，为其他保证金存入单
     * 分录的保证金金额之和，新增（isAdd）时加上这些单据的，删除时不计
     */
    public static void writeBackToBizBill(DynamicObject[] suretyBills, boolean isAdd) {
        Set<Object> billIds = new HashSet<>();
        // Maps debt entity to debt bill id to running total. Each total is seeded at zero, so a
        // debt bill unlinked by this save is reset rather than left stale.
        Map<String, Map<Long, BigDecimal>> totals = new LinkedHashMap<>();
        for (DynamicObject suretyBill : suretyBills) {
            billIds.add(suretyBill.getPkValue());
            // The stored version is scanned as well, so debt bills the save removes are still
            // recomputed.
            List<DynamicObject> versions = new ArrayList<>(List.of(suretyBill));
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(suretyBill.getPkValue(), SURETY_BILL);
            if (stored != null) {
                versions.add(stored);
            }
            for (DynamicObject bill : versions) {
                // Only entries with an empty debttype are skipped here; unlike getLinks, an id of
                // 0 is still seeded.
                bill.getDynamicObjectCollection("entry").stream()
                    .filter(entry -> EmptyUtil.isNoEmpty(entry.getString("debttype")))
                    .forEach(entry -> totals.computeIfAbsent(entry.getString("debttype"), k -> new HashMap<>())
                        .put(entry.getLong("debtbillid"), BigDecimal.ZERO));
            }
        }
        // The given bills are excluded so their stored amounts are not counted. Their current
        // amounts are added below only on add.
        QFilter others = new QFilter("id", "not in", billIds);
        for (DynamicObject row : QueryServiceHelper.query(SURETY_BILL,
            "entry.debttype,entry.debtbillid,entry.suretyamount", new QFilter[]{others})) {
            // Each query row is one entry of another surety bill; count ignores rows whose debt
            // bill was not seeded.
            count(totals, row.getString("entry.debttype"), row.getLong("entry.debtbillid"),
                row.getBigDecimal("entry.suretyamount"));
        }
        // The loop is skipped when isAdd is false. Example: debt bill 7 carries 100 from another
        // bill and 50 from this one; add gives 150 and delete gives 100.
        for (int i = 0; isAdd && i < suretyBills.length; i++) {
            for (DynamicObject entry : suretyBills[i].getDynamicObjectCollection("entry")) {
                count(totals, entry.getString("debttype"), entry.getLong("debtbillid"),
                    entry.getBigDecimal("suretyamount"));
            }
        }
        for (Map.Entry<String, Map<Long, BigDecimal>> debt : totals.entrySet()) {
            // Only the total field is loaded, for the seeded ids of one entity; ids with no stored
            // bill are simply absent.
            DynamicObject[] debtBills = TmcDataServiceHelper.load(debt.getKey(), TOTAL_SURETY,
                new QFilter[]{new QFilter("id", "in", debt.getValue().keySet())});
            for (DynamicObject debtBill : debtBills) {
                // Every loaded id was seeded, so the value is at least zero, never missing.
                debtBill.set(TOTAL_SURETY, debt.getValue().get(debtBill.getLong("id")));
            }
            // One save per debt entity.
            SaveServiceHelper.save(debtBills);
        }
    }

    /** 只计本次涉及的债务单据 */
    private static void count(Map<String, Map<Long, BigDecimal>> totals, String type, long debtBillId,
                              BigDecimal amount) {
        // The total is added only when the type and id were seeded, so unrelated debt bills never
        // enter the map.
        Map<Long, BigDecimal> debts = totals.get(type);
        if (debts != null && debts.containsKey(debtBillId)) {
            debts.merge(debtBillId, amount, BigDecimal::add);
        }
    }

    private static Map<String, List<Long>> getLinks(DynamicObject suretyBill) {
        // Keeps entries with a nonzero id and a nonempty type, grouped by type in entry order;
        // duplicate ids are kept.
        Map<String, List<Long>> links = suretyBill.getDynamicObjectCollection("entry").stream()
            .filter(entry -> entry.getLong("debtbillid") != 0L && EmptyUtil.isNoEmpty(entry.getString("debttype")))
            .collect(Collectors.groupingBy(entry -> entry.getString("debttype"), LinkedHashMap::new,
                Collectors.mapping(entry -> entry.getLong("debtbillid"), Collectors.toList())));
        removeNotWriteBack(links);
        // Credit entries with a nonzero id go under cfm_creditlimit without any issurety check.
        List<Long> credits = suretyBill.getDynamicObjectCollection("entry_credit").stream()
            .map(entry -> entry.getLong("creditbillid")).filter(id -> id != 0L).collect(Collectors.toList());
        if (!credits.isEmpty()) {
            links.put(CREDIT_LIMIT, credits);
        }
        return links;
    }

    /**
     * For each entity, loads just the flag of the listed ids, sets it to the same value on all of
     * them and saves them together.
     */
    private static void writeIsSurety(Map<String, List<Long>> typeToIds, boolean isSurety) {
        for (Map.Entry<String, List<Long>> bills : typeToIds.entrySet()) {
            DynamicObject[] linked = TmcDataServiceHelper.load(bills.getKey(), IS_SURETY,
                new QFilter[]{new QFilter("id", "in", bills.getValue())});
            for (DynamicObject bill : linked) {
                bill.set(IS_SURETY, isSurety);
            }
            SaveServiceHelper.save(linked);
        }
    }

    /** 单据体有数据时才显示：债务分录（entry）、授信分录（entry_credit） */
    public static void showEntry(IFormView view, IDataModel model) {
        for (String entry : new String[]{"entry", "entry_credit"}) {
            // Each grid is shown only while it has at least one row.
            view.setVisible(model.getEntryRowCount(entry) > 0, entry);
        }
    }
}
