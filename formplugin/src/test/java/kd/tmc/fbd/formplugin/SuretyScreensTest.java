/*
 * Tests the surety screens through the form host: the surety list, the revenue batch, the expiry
 * card, the append and accrual bills, and the release bill and list. Most tests open a view from a
 * JSON spec and drive it with action strings. Two tests instead call Push.push and
 * Operations.execute directly, with no view. The store is loaded from the screens.json resource
 * before each test. Child forms and pickers opened by an action are reached through list.active()
 * or the report's children array.
 */
package kd.tmc.fbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Forms;
import host.Operations;
import host.Push;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;

/** The surety screens (surety, release, suretypreint, suretystlint, home) run by the form host. */
class SuretyScreensTest {

    @BeforeEach
    void fillStore() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/screens.json")) {
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Applies each action in order to the same view and returns only the report after the last
     * one.
     */
    private static JSONObject act(FormView view, String... actions) {
        for (String action : actions) {
            Forms.act(view, JSON.parseObject(action));
        }
        return view.report();
    }

    /**
     * Returns the tip of the first notification. If the report has no notifications, fastjson's
     * getJSONArray gives null and the call throws, so tip(...) != null checks both that a
     * notification exists and that it has a tip.
     */
    private static String tip(JSONObject report) {
        return report.getJSONArray("notifications").getJSONObject(0).getString("tip");
    }

    @Test
    void suretyListRefusesPushesAndOpensTheRevenueBatch() {
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_suretybill'}"));
        // Pushing a release from bill 12 is expected to be refused with a tip.
        assertTrue(tip(act(list, "{select: [12]}", "{op: 'pushrelease'}")) != null);
        // Bill 12 is still selected, so this push is expected to be cancelled.
        assertTrue(act(list, "{op: 'pushrevenue'}").getJSONObject("operation").getBoolean("cancelled"));
        JSONObject track = act(list, "{select: [11]}", "{op: 'trackbizbill'}");
        assertEquals("cdm_payablebill", track.getJSONArray("shown").getJSONObject(0).get("billFormId"));

        // Bill 11 is selected. The dialog's business date is set and OK opens the revenue batch as
        // the active child form.
        act(list, "{op: 'pushrevenue'}", "{set: 'bizdate', value: '2026-01-30'}", "{click: 'btnok'}");
        FormView batch = list.active();
        assertEquals("fbd_surety_stlint_batch", batch.getFormShowParameter().getFormId());
        // BigDecimal.equals compares scale, so the amount must come back as 30.00 with two
        // decimals. It is expected alongside 30 interest days on a 360-day base.
        assertEquals(new BigDecimal("30.00"), batch.getModel().getValue("interestamt", 0));
        assertEquals(30, batch.getModel().getValue("intdays", 0));
        assertEquals(360, batch.getModel().getValue("convertdays", 0));
        String delete = "{op: 'deleteentryloans', params: {entryId: 'entry'}}";
        // Deleting the only row, row 0, is expected to be refused.
        JSONObject refused = act(batch, "{focusRow: 'entry', row: 0}", delete);
        assertTrue(refused.getJSONObject("operation").getBoolean("cancelled"));
        // Adds a second loan row, points it at settle-interest bill 91 and deletes it. The delete
        // is expected to remove record 91 from the store and leave only loan 11.
        act(batch, "{op: 'addentryloans'}", "{set: 'bizdate', value: '2026-01-30'}", "{click: 'btnok'}",
            "{set: 'intbillid', value: 91, row: 1}", "{focusRow: 'entry', row: 1}", delete);
        assertNull(Store.load("fbd_surety_settleint", 91L, null));
        assertEquals(List.of(11L), batch.getModel().getEntryEntity("entry").stream()
            .map(row -> row.getLong("loanbillid")).collect(Collectors.toList()));
        assertEquals("fbd_revcaldetailcard", act(batch, "{link: 'interestamt', row: 0}").getJSONArray("shown")
            .getJSONObject(0).get("formId"));
    }

    @Test
    void revenueBatchWithoutRowsOpensAndRunsOperations() {
        FormView batch = Forms.open(JSON.parseObject("{form: 'fbd_surety_stlint_batch'}"));
        assertEquals(0, batch.getModel().getEntryRowCount("entry"));
        assertFalse(act(batch, "{op: 'submit'}").containsKey("exception"));
    }

    @Test
    void navigationTipsWhenNothingCanBeAccrued() {
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_suretybill'}"));
        JSONObject nav = act(list, "{select: [11]}", "{op: 'pushrevenue'}", "{set: 'bizdate', value: '2025-12-01'}",
            "{click: 'btnok'}").getJSONArray("children").getJSONObject(0);
        assertTrue(nav.containsKey("notifications"));
        assertFalse(nav.containsKey("closed"));
    }

    @Test
    void expiryCardListsAuditedBillsOfTheRangeAndOpensOne() {
        FormView card = Forms.open(JSON.parseObject("{form: 'fbd_surety_expirewarn'}"));
        // Only a start date is given, so refreshing is expected to raise a notification.
        act(card, "{set: 'expireday', value: 'customrange'}", "{set: 'custexpirestartdate', value: '2026-12-01'}");
        assertTrue(act(card, "{click: 'refresh_btn'}").containsKey("notifications"));
        act(card, "{set: 'custexpireenddate', value: '2027-12-31'}", "{click: 'refresh_btn'}");
        // Between 2026-12-01 and 2027-12-31 the card is expected to list bills 11, 12 and 14.
        assertEquals(List.of(11L, 12L, 14L), card.getModel().getEntryEntity("entryentity").stream()
            .map(row -> row.getLong("id")).collect(Collectors.toList()));
        JSONObject shown = act(card, "{link: 'billno', row: 1}").getJSONArray("shown").getJSONObject(0);
        assertEquals(12L, shown.get("pkId"));
        assertEquals("VIEW", shown.getString("status"));
    }

    @Test
    void appendBillDrawsASuretyBillOfItsOrgAndChecksDates() {
        FormView append = Forms.open(JSON.parseObject("{form: 'fbd_surety_append'}"));
        // With org 100, the bill picker is expected to list 11 and 12; returning [11] fills
        // suretybill.
        JSONObject draw = act(append, "{set: 'org', value: 100}", "{click: 'suretybillno'}");
        assertEquals(List.of(11L, 12L), draw.getJSONArray("children").getJSONObject(0).get("rows"));
        act(append, "{return: [11]}");
        assertEquals(11L, ((DynamicObject) append.getModel().getValue("suretybill")).getPkValue());
        assertEquals(false, append.getModel().getValue("isfromdebt"));
        // An append interest date of 2025-06-01 is expected to be refused with a tip.
        assertTrue(tip(act(append, "{set: 'appendintdate', value: '2025-06-01'}")) != null);
        // Turning appendflag on is expected to disable appendamt on row 0 and make it optional.
        JSONObject locked = act(append, "{set: 'appendflag', value: true}");
        assertEquals(false, locked.getJSONObject("enabled").get("appendamt[0]"));
        assertEquals(false, locked.getJSONObject("mustInput").get("appendamt"));
    }

    @Test
    void accrualBillChecksBeforeCalculatingAndResetsOnANewEndDate() {
        FormView preint = Forms.open(JSON.parseObject("{form: 'fbd_surety_preint'}"));
        // On an empty form, calculating interest is expected to be cancelled.
        assertTrue(act(preint, "{op: 'calinterest'}").getJSONObject("operation").getBoolean("cancelled"));
        // The set amount is expected to be copied to nowriteoffamt. A new end date then resets
        // that field to zero, which is compared with compareTo so any scale passes.
        act(preint, "{set: 'actpreinstamt', value: 12}");
        assertEquals(new BigDecimal("12"), preint.getModel().getValue("nowriteoffamt"));
        act(preint, "{set: 'prestenddate', value: '2026-02-01'}");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) preint.getModel().getValue("nowriteoffamt")));
    }

    @Test
    void releasePushTakesTheFloatingRateAndDropsSettledDebts() {
        // The push from surety bill 11 is expected to produce a release bill with rate 2.5, one
        // entry row and a release date of 2026-12-31. SimpleDateFormat renders the date in the
        // default time zone.
        DynamicObject release = Push.push("fbd_suretybill", new Object[]{11L}, "fbd_suretyreleasebill",
            OperateOption.create(), false)[0];
        assertEquals(0, new BigDecimal("2.5").compareTo(release.getBigDecimal("interestrate")));
        assertEquals(1, release.getDynamicObjectCollection("entry").size());
        assertEquals("2026-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(release.getDate("releasedate")));
        // The same push operation run on bill 12 is expected to fail, which matches the list
        // refusal tested above.
        assertFalse(Operations.execute("pushrelease", "fbd_suretybill", new Object[]{12L}, null).isSuccess());
    }

    @Test
    void pushFromTheListOpensTheReleaseBillItMade() {
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_suretybill'}"));
        act(list, "{select: [11]}", "{op: 'pushrelease'}");
        FormView release = list.active();
        assertEquals("fbd_suretyreleasebill", release.getFormShowParameter().getFormId());
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) release.getModel().getValue("interestrate")));
        assertEquals(1, release.getModel().getEntryRowCount("entry"));
    }

    @Test
    void releaseDrawListsSuretyBillsWithClosedOrNoCredit() {
        FormView release = Forms.open(JSON.parseObject("{form: 'fbd_suretyreleasebill'}"));
        // Bill 12 is expected to be left out of the draw list.
        assertEquals(List.of(11L, 13L, 14L, 15L), act(release, "{op: 'draw'}").getJSONArray("children")
            .getJSONObject(0).get("rows"));
    }

    @Test
    void suretyListShowsTheBillsOfEveryOrg() {
        JSONObject list = Forms.open(JSON.parseObject("{list: 'fbd_suretybill'}")).report();
        // An empty org-name filter is expected, with all five bills listed.
        assertEquals("", list.getJSONObject("filter").get("org.name"));
        assertEquals(List.of(11L, 12L, 13L, 14L, 15L), list.get("rows"));
    }

    @Test
    void releaseListPushesRepayToPayBillsAndSuretyToReceipts() {
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_suretyreleasebill'}"));
        // Pushing from releases 41 and 42 is expected to create a pay bill and a receipt. get(0)
        // reads the first stored record of each.
        act(list, "{select: [41, 42]}", "{op: 'associatgen'}");
        DynamicObject pay = Store.loadAll("cas_paybill").get(0);
        assertEquals("Beneficiary Ltd", pay.getString("payeename"));
        assertEquals(7L, pay.getDynamicObject("payeracctbank").getPkValue());
        assertNull(pay.get("payeebanknum"));
        assertEquals(42L, Store.loadAll("cas_recbill").get(0).getLong("sourcebillid"));
    }

    @Test
    void suretyBillShowsItsCreditBillsAmounts() {
        FormView bill = Forms.open(JSON.parseObject("{form: 'fbd_suretybill', id: 11}"));
        assertEquals(new BigDecimal("3000"), bill.getModel().getValue("creditavalamt", 0));
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    void expiryCardRefreshNeedsTheQueryPermission() {
        // The current user is switched before the card is opened, so the refresh is expected to
        // run as user 2 and list nothing.
        RequestContext.get().setCurrUserId(2L);
        FormView card = Forms.open(JSON.parseObject("{form: 'fbd_surety_expirewarn'}"));
        act(card, "{set: 'expireday', value: 'customrange'}", "{set: 'custexpireenddate', value: '2027-12-31'}",
            "{click: 'refresh_btn'}");
        assertTrue(card.getModel().getEntryEntity("entryentity").isEmpty());
    }
}
