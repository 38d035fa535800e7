/*
 * Delete operation for surety bills: it clears the issurety flag on the credit limits and loan
 * bills that each bill references, then saves all of them in one batch. It then calls
 * SuretyHelper.writeBackToBizBill with false. writeBackIsSurety only loads records and sets the
 * flag; it collects them into a list that process owns, so nothing is saved until every bill has
 * been walked.
 */
package kd.tmc.fbd.business.oppservice.surety;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.helper.SuretyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 担保保函删除逻辑
 */
public class SuretyBillDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry_credit");
        selector.add("entry");
        selector.add("creditbillid");
        selector.add("debtbillid");
        selector.add("debttype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // The list is shared by all bills so that one save call covers every cleared record; the
        // bill count is only a starting capacity.
        List<DynamicObject> offIsSuretyCredits = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject suretyBill : dynamicObjects) {
            writeBackIsSurety(offIsSuretyCredits, suretyBill);
        }
        // Skips the save when no bill had credit or loan entries.
        if (EmptyUtil.isNoEmpty(offIsSuretyCredits)) {
            SaveServiceHelper.save(offIsSuretyCredits.toArray(new DynamicObject[offIsSuretyCredits.size()]));
        }

        // 回写业务台账
        SuretyHelper.writeBackToBizBill(dynamicObjects, false);
    }

    /**
     * 回写是否担保
     * @param offIsSuretyCredits 集合
     * @param suretyBill 担保保函单
     */
    private static void writeBackIsSurety(List<DynamicObject> offIsSuretyCredits, DynamicObject suretyBill) {
        // 授信担保需要修改是否担保状态
        DynamicObjectCollection credits = suretyBill.getDynamicObjectCollection("entry_credit");
        DynamicObjectCollection debits = suretyBill.getDynamicObjectCollection("entry");
        if (EmptyUtil.isNoEmpty(credits)) {
            // Each credit entry contributes the primary key of its creditbillid reference, and the
            // loaded cfm_creditlimit records read only issurety.
            List<Object> creditIds = credits.stream().map(d -> d.getDynamicObject("creditbillid").getPkValue()).collect(Collectors.toList());
            DynamicObject[] creditLimits = TmcDataServiceHelper.load("cfm_creditlimit", "issurety", new QFilter[]{new QFilter("id", "in", creditIds.toArray())});
            Arrays.stream(creditLimits).forEach(d -> d.set("issurety", false));
            offIsSuretyCredits.addAll(Arrays.asList(creditLimits));
        }

        // 借款担保需要修改是否担保状态
        if (EmptyUtil.isNoEmpty(debits)) {
            // Deduplicates loan bills by id and keeps the first debttype seen. For example,
            // entries (7,A), (7,B) and (9,A) give {7:A, 9:A}, which the next step groups into
            // {A:[7,9]}.
            Map<Long, String> debitMap = debits.stream().collect(Collectors.toMap(d -> d.getLong("debtbillid"), v -> v.getString("debttype"), (key1, key2) -> key1));
            Map<String, List<Long>> debitTypesAndIdMap = debitMap.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue,
                    Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
            // Only the types still in the map after this call are loaded and cleared below.
            SuretyHelper.removeNotWriteBack(debitTypesAndIdMap);

            // 遍历各个业务类型去修改是否担保状态
            for (Map.Entry<String, List<Long>> debit : debitTypesAndIdMap.entrySet()) {
                // The map key is used as the entity name to load, with one query per type for all
                // of its grouped ids.
                DynamicObject[] debitBills = TmcDataServiceHelper.load(debit.getKey(), "issurety", new QFilter[]{new QFilter("id", "in", debitTypesAndIdMap.get(debit.getKey()))});
                Arrays.stream(debitBills).forEach(d -> d.set("issurety", false));
                offIsSuretyCredits.addAll(Arrays.asList(debitBills));
            }
        }
    }
}
