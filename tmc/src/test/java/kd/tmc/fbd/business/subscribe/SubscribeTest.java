/*
 * Checks subscription templates, user subscriptions and the bill pool through the operations of
 * fbd_subscribetpl, fbd_subscribe and fbd_billpool on two surety bills. The checks cover building
 * the operation rule set from templates, the conditions and limits a subscription is held to, and
 * how a pool save or consume matches bills to subscriptions, sends messages and counts them. Each
 * test reloads the same records. The class runs in OrderAnnotation order, so the one @Order test
 * runs before the unnumbered ones.
 */
package kd.tmc.fbd.business.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alibaba.fastjson.JSON;

import host.Operations;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.util.DateUtils;

/** Subscription templates, user subscriptions and the bill pool, run as the platform runs them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SubscribeTest {

    /**
     * The fields both subscriptions share: enabled, the audit operation of data source 7, template
     * 31, a count of 0 out of a maximum of 10, and a valid date far ahead.
     */
    private static final String SUBSCRIPTION = "enable: '1', datasource: {_entity: 'bos_entityobject', id: 7},"
        + " subscribeop: 'audit', tplscen: {_entity: 'msg_tplscene', id: 1}, subscribedate: '2020-01-01',"
        + " subscribetpl: {_entity: 'fbd_subscribetpl', id: 31}, subscribenum: 0, maxsubscribe: 10, validdate: '2099-12-31'";

    @BeforeEach
    void fillStore() {
        // Bill 11 (org 100, 5000, SB-11) meets subscription 41's amount ≥ 1000, org and SB%
        // conditions. It misses 42's amount ≥ 100000. Bill 12 sits in org 200, outside both
        // subscriptions' data org 100. Template 31 names the three filter fields with no values,
        // and template 32's operation list holds an empty item. Pool row 52 has a create time, and
        // row 51 has none.
        Scenario.load(JSON.parseObject("{types: {fbd_suretybill: {org: {kind: 'mainorg'}, amount: 'amount', billno: 'text'},"
            + " fbd_billpool: {createtime: 'date'}},"
            + "records: {bos_entityobject: [{id: 7, number: 'fbd_suretybill'}], msg_tplscene: [{id: 1, number: 's'}],"
            + "fbd_suretybill: [{id: 11, billno: 'SB-11', org: 100, amount: 5000}, {id: 12, billno: 'SB-12', org: 200, amount: 300}],"
            + "fbd_subscribetpl: ["
            + "  {id: 31, datasource: {_entity: 'bos_entityobject', id: 7}, subscribeop: 'audit,submit',"
            + "   filter_tag: '{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \">=\"},"
            + "   {\"fieldName\": \"org\", \"compareType\": \"is not null\"}, {\"fieldName\": \"billno\", \"compareType\": \"like\"}]}'},"
            + "  {id: 32, datasource: {_entity: 'bos_entityobject', id: 7}, subscribeop: 'save,,audit'}],"
            + "fbd_subscribe: ["
            + "  {id: 41, " + SUBSCRIPTION + ", recuser: [{fbasedataid: {_entity: 'bos_user', id: 1}}],"
            + "   dataorgentry: [{dorg_number: {_entity: 'bos_org', id: 100}}],"
            + "   filter_tag: '{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \">=\", \"value\": 1000},"
            + "   {\"fieldName\": \"org\", \"compareType\": \"is not null\"}, {\"fieldName\": \"billno\", \"compareType\": \"like\", \"value\": \"SB%\"}]}'},"
            + "  {id: 42, " + SUBSCRIPTION + ", recuser: [{fbasedataid: {_entity: 'bos_user', id: 2}}],"
            + "   dataorgentry: [{dorg_number: {_entity: 'bos_org', id: 100}}],"
            + "   filter_tag: '{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \">=\", \"value\": 100000}]}'}],"
            + "fbd_billpool: ["
            + "  {id: 51, billid: 11, datasource: {_entity: 'bos_entityobject', id: 7}, operatekey: 'audit'},"
            + "  {id: 52, billid: 12, datasource: {_entity: 'bos_entityobject', id: 7}, operatekey: 'audit', createtime: '2099-01-01'}]}}"));
    }

    private static OperationResult run(String operation, String entity, Object... ids) {
        return Operations.execute(operation, entity, ids, null);
    }

    private static DynamicObject stored(String entity, long id) {
        return Store.load(entity, id, null);
    }

    /**
     * Writes the field straight to the Store without running any operation.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject bill = stored(entity, id);
        bill.set(field, value);
        Store.save(bill);
    }

    /**
     * Merges the comma-split operations of every stored rule set into one set.
     */
    private static Set<String> ruleSetOps() {
        return Store.loadAll("bos_opbizruleset").stream()
            .flatMap(ruleSet -> Arrays.stream(ruleSet.getString("operations").split(","))).collect(Collectors.toSet());
    }

    /**
     * Formats each pool entry as subscription id and status in row order. An entry with no
     * subscription reads as 0.
     */
    private static List<String> statuses(long poolId) {
        return stored("fbd_billpool", poolId).getDynamicObjectCollection("entryentity").stream()
            .map(row -> row.getLong("e_subscribe") + ":" + row.getString("e_subscribestatus")).collect(Collectors.toList());
    }

    @Test
    void ruleSetHoldsTheOperationsOfTheTemplatesOfItsDataSource() {
        // The rule set for data source 7 gathers the operations of both templates on that data
        // source: audit and submit from 31, and save and audit from 32.
        assertTrue(run("save", "fbd_subscribetpl", 31).isSuccess());
        assertEquals(new HashSet<>(Arrays.asList("audit", "submit", "save")), ruleSetOps());
        set("fbd_subscribetpl", 31, "subscribeop", "a,b,c,d,e,,f");
        assertFalse(run("save", "fbd_subscribetpl", 31).isSuccess());
        set("fbd_subscribetpl", 31, "subscribeop", "a,b,c,d,e,,");
        assertTrue(run("save", "fbd_subscribetpl", 31).isSuccess());

        // With 32 gone only 31's a to e remain, and deleting the last template removes the rule
        // set.
        assertTrue(run("delete", "fbd_subscribetpl", 32).isSuccess());
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d", "e")), ruleSetOps());
        assertTrue(run("delete", "fbd_subscribetpl", 31).isSuccess());
        assertTrue(Store.loadAll("bos_opbizruleset").isEmpty());
    }

    @Test
    void userSubscriptionKeepsTheTemplateConditionsAndEnablesWithinItsLimits() {
        assertTrue(run("save", "fbd_subscribe", 41).isSuccess());
        assertTrue(run("enable", "fbd_subscribe", 41).isSuccess());

        set("fbd_subscribe", 41, "filter_tag", "{\"filterRow\": [{\"fieldName\": \"org\", \"compareType\": \"is null\"},"
            + " {\"fieldName\": \"billno\", \"compareType\": \"=\"}]}");
        OperationResult result = run("save", "fbd_subscribe", 41);
        assertEquals(3, result.getAllErrorInfo().size(), "missing amount, org must not be null, billno compared otherwise");

        set("fbd_subscribe", 41, "subscribenum", 10L);
        set("fbd_subscribe", 41, "validdate", "2020-12-31");
        assertEquals(2, run("enable", "fbd_subscribe", 41).getAllErrorInfo().size());
    }

    @Test
    void savingThePoolNotifiesTheMatchingSubscriberOnce() {
        // Only subscription 41 matches, so a single message goes to its user 1 for bill 11. Pool
        // 51 is audited with one operation, 41's count becomes 1, and one log row is written.
        // Consuming pool 51 again is then refused.
        assertTrue(run("save", "fbd_billpool", 51, 52).isSuccess());

        List<DynamicObject> messages = Store.loadAll("msg_message");
        assertEquals(1, messages.size());
        assertEquals(Arrays.asList(1L), messages.get(0).get("userids"));
        assertEquals(11L, messages.get(0).getLong("bizdataid"));
        assertEquals(Arrays.asList("41:subsuccess", "42:notsub"), statuses(51));
        assertEquals(Arrays.asList("41:notsub", "42:notsub"), statuses(52));
        DynamicObject pool = stored("fbd_billpool", 51);
        assertEquals("C", pool.getString("billstatus"));
        assertEquals(1, pool.getInt("operatenum"));
        assertEquals(1, stored("fbd_subscribe", 41).getInt("subscribenum"));
        assertEquals(0, stored("fbd_subscribe", 42).getInt("subscribenum"));
        assertEquals(1, Store.loadAll("fbd_subscribe_log").size());

        assertFalse(run("consume", "fbd_billpool", 51).isSuccess());
    }

    @Test
    void subscriptionAtItsMaximumIsDisabledAndAnotherOrgIsNotMatched() {
        set("fbd_subscribe", 41, "subscribenum", 9L);
        set("fbd_subscribe", 42, "filter_tag", "{}");
        set("fbd_suretybill", 12, "amount", 8000);

        // Both subscriptions take bill 11, so two messages are sent. Bill 12 is still refused for
        // its org. Reaching 10 out of 10 disables 41.
        assertTrue(run("consume", "fbd_billpool", 51, 52).isSuccess());
        assertEquals(Arrays.asList("41:subsuccess", "42:subsuccess"), statuses(51));
        assertEquals(Arrays.asList("41:notsub", "42:notsub"), statuses(52));
        DynamicObject subscription = stored("fbd_subscribe", 41);
        assertEquals(10, subscription.getInt("subscribenum"));
        assertEquals("0", subscription.getString("enable"));
        assertEquals(2, Store.loadAll("msg_message").size());
    }

    @Test
    void subscriptionOnItsLastDayIsConsumedBesideAnEntryOfADeletedOne() {
        set("fbd_subscribe", 41, "validdate", DateUtils.getCurrentDate());
        DynamicObject pool = stored("fbd_billpool", 51);
        pool.getDynamicObjectCollection("entryentity").addNew().set("e_subscribestatus", "subsuccess");
        Store.save(pool);

        assertTrue(run("consume", "fbd_billpool", 51).isSuccess());
        assertEquals(Arrays.asList("0:subsuccess", "41:subsuccess", "42:notsub"), statuses(51));
        assertEquals(1, stored("fbd_subscribe", 41).getInt("subscribenum"));
    }

    @Test
    @Order(1)
    void consumedPoolWithoutCreateTimeIsKept() {
        // First: a consume clears the old subscribed pools once a day (the process's cache).
        assertTrue(run("consume", "fbd_billpool", 51).isSuccess());
        // The old-pool cleanup leaves pool 51 in place because it has no create time.
        assertNotNull(stored("fbd_billpool", 51));
    }
}
