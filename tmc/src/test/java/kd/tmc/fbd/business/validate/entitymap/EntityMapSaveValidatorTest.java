/*
 * Checks the entity map model's save against a surety bill type and a pay bill type declared in
 * TYPES. save overlays one change on the correct MODEL record 501 and reloads the store with the
 * two entity objects, 501 and two further models on the same target. It then saves 501 alone.
 * Every rule case therefore starts from a model that saves, so its refusal comes from the changed
 * keys.
 */
package kd.tmc.fbd.business.validate.entitymap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Operations;
import host.Scenario;
import kd.bos.entity.operate.result.OperationResult;

/** The entity map model's save, as the platform runs it, on entity types declared here. */
class EntityMapSaveValidatorTest {

    /**
     * Field kinds include text, long, amount, basedata bound to an entity, mainorg, and entry with
     * its own fields. The model names entry fields as entry.<field>.
     */
    private static final String TYPES = "{"
        + "fbd_suretybill: {billno: 'text', currency: {kind: 'basedata', entity: 'bd_currency'}, amount: 'amount',"
        + "  org: {kind: 'mainorg'}, entry: {kind: 'entry', fields: {e_billid: 'long', e_amount: 'amount'}}},"
        + "cas_paybill: {billno: 'text', sourcebillid: 'long', actpayamt: 'amount', org: {kind: 'basedata', entity: 'bos_org'},"
        + "  currency: {kind: 'basedata', entity: 'bd_currency'}, entry: {kind: 'entry', fields: {e_payamt: 'amount'}}}}";

    /** A correct model: a Long field may map to any type; a disabled model of the same target does not clash. */
    private static final String MODEL = "{id: 501, biztype: 'pay', enable: '1', checkop: ',save,submit,',"
        + "srcentity: {_entity: 'bos_entityobject', id: 1}, tagentity: {_entity: 'bos_entityobject', id: 2},"
        + "billrelationtype: 'h2h_sid', matchsrcfieldval: 'id', matchtagfieldval: 'sourcebillid',"
        + "entryentity: [{proptype: 'all', srcfield: 'currency', targetfield: 'currency'},"
        + "  {proptype: 'all', srcfield: 'org', targetfield: 'org'}, {proptype: 'all', srcfield: 'id', targetfield: 'billno'}]}";

    private static OperationResult save(String change) {
        JSONObject model = JSON.parseObject(MODEL);
        // putAll replaces top-level keys whole, so a change naming entryentity discards all three
        // mapping rows of MODEL.
        model.putAll(JSON.parseObject(change));
        Scenario.load(JSON.parseObject("{types: " + TYPES + ", records: {"
            + "bos_entityobject: [{id: 1, number: 'fbd_suretybill'}, {id: 2, number: 'cas_paybill'}],"
            + "fbd_entitymapmodel: [" + model + ", {id: 502, biztype: 'refund', enable: '1', tagentity: {_entity: 'bos_entityobject', id: 2}},"
            + "  {id: 503, biztype: 'pay', enable: '0', tagentity: {_entity: 'bos_entityobject', id: 2}}]}}"));
        return Operations.execute("save", "fbd_entitymapmodel", new Object[]{501L}, null);
    }

    @Test
    void correctModelIsSavedAndMismatchedFieldTypeRefused() {
        assertTrue(save("{}").isSuccess());
        // amount is an amount field and billno is text, so the message names both Java types.
        OperationResult result = save("{entryentity: [{proptype: 'all', srcfield: 'amount', targetfield: 'billno'}]}");
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("BigDecimal") && result.getMessage().contains("String"), result.getMessage());
    }

    @Test
    void eachRuleRefusesWithItsMessage() {
        // Map.of takes at most ten pairs and all ten are used, so another case needs
        // Map.ofEntries. Its iteration order is unspecified, which does no harm because every save
        // reloads the store.
        Map<String, String> rules = Map.of(
            "{matchtagfieldval: ' '}", "匹配属性不能为空",
            "{matchsrcfieldval: 'entry.e_billid'}", "必须配置为单据头的属性。",
            "{billrelationtype: 'h2e_sid'}", "目标实体匹配属性必须配置为分录中的属性",
            "{billrelationtype: 'e2h_tid', matchsrcfieldval: 'entry.e_billid', matchtagfieldval: 'id',"
                + " entryentity: [{proptype: 'all', srcfield: 'entry.e_amount', targetfield: 'entry.e_payamt'}]}",
            "必须配置分录间匹配关系",
            "{entryentity: [{proptype: 'all', srcfield: 'currency', targetfield: 'org'}]}", "bd_currency与目标基础资料实体类型bos_org",
            "{entryentity: [{proptype: 'all', srcfield: 'currency', targetfield: 'currency'},"
                + " {proptype: 'text', srcfield: 'billno', targetfield: 'currency'}]}", "目标实体属性有重复",
            "{allowentryentity: [{fbtagfield: 'billno'}, {fbtagfield: 'entry.e_payamt'}]}", "第2行为金额字段",
            "{checkop: ',handedit,save,'}", "[自定义编辑]",
            "{tagentity: {_entity: 'bos_entityobject', id: 1}}", "源实体和目标实体不能一样",
            "{biztype: 'refund'}", "目标实体为cas_paybill的记录");
        rules.forEach((change, message) -> {
            OperationResult result = save(change);
            // The change text is the failure message, so a case that unexpectedly saves is named.
            assertFalse(result.isSuccess(), change);
            assertTrue(result.getMessage().contains(message), change + " gave " + result.getMessage());
        });
    }
}
