/*
 * Tests the reference-rate tree list, the rate list, the settlement config form and the work
 * calendar through host.Forms directly. The store is loaded from a scenario file before each test.
 * The helpers act, node and rateTree turn JSON action strings into calls on a view. Child forms
 * opened by a list are reached through list.active() and closed with a 'return' action.
 */
package kd.tmc.fbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Forms;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Reference rates, settlement configs and the work calendar, run by the form host. */
class RatesFormTest {

    @BeforeEach
    void fillStore() throws IOException {
        // Paths.get resolves this relative path against the working directory, so the tests only
        // find the file when run from a directory beside example.
        Scenario.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../example/scenarios/rates.json")),
            StandardCharsets.UTF_8)));
    }

    /**
     * Applies each action in order to the same view and returns only the report after the last
     * one; to check an intermediate step, the test makes a separate call.
     */
    private static JSONObject act(FormView view, String... actions) {
        for (String action : actions) {
            Forms.act(view, JSON.parseObject(action));
        }
        return view.report();
    }

    /**
     * Builds a clickNode action on the treeview. Node ids are slash-joined paths from parent to
     * child, such as market#101/currency#1/term#51.
     */
    private static String node(String id) {
        return "{clickNode: 'treeview', node: '" + id + "'}";
    }

    /**
     * Opens the md_datarate list and clicks the given nodes in the order passed; the tests always
     * pass a parent before its child.
     */
    private static FormView rateTree(String... nodes) {
        FormView list = Forms.open(JSON.parseObject("{list: 'md_datarate'}"));
        for (String node : nodes) {
            act(list, node(node));
        }
        return list;
    }

    @Test
    void treeListsMarketsOnceAndDeletesOnlyUnusedRates() {
        FormView list = rateTree();
        // The tree is expected to start with the root and each market once.
        assertEquals(Set.of("root", "market#101", "market#102"),
            list.report().getJSONObject("nodeText").getJSONObject("treeview").keySet());
        act(list, node("market#101"), node("market#101/currency#1"), node("market#101/currency#1/term#51"));
        assertEquals(List.of(61L, 62L, 63L), list.report().get("rows"));
        // The delete is confirmed with Yes, but rate 51 is expected to remain; the same steps on
        // term 52 are expected to remove it.
        act(list, "{click: 'btndel'}", "{answer: 'Yes'}");
        assertTrue(Store.contains("tbd_referrate", 51L));
        act(list, node("market#101/currency#1/term#52"), "{click: 'btndel'}", "{answer: 'Yes'}");
        assertFalse(Store.contains("tbd_referrate", 52L));
    }

    @Test
    void newAndEditBuildNumbersAndRefuseARepeatedTerm() {
        FormView list = rateTree("market#101", "market#101/currency#1");
        // btnnew opens a batch child form for the selected market and currency. Term 'M1' on row 0
        // is expected to build that row's number, and the same term on row 1 is expected to be
        // refused.
        act(list, "{click: 'btnnew'}", "{addRow: 'entry'}", "{set: 'term', value: 'M1', row: 0}", "{addRow: 'entry'}");
        JSONObject batch = act(list, "{set: 'term', value: 'M1', row: 1}").getJSONArray("children").getJSONObject(0);
        assertEquals(101L, batch.getJSONObject("data").get("market"));
        assertEquals("SHIBORCNY1个月", list.active().getModel().getValue("number", 0));
        assertNull(list.active().getModel().getValue("term", 1));
        assertTrue(batch.containsKey("notifications"));

        // Closes the batch form, selects term 51 again and edits it; changing the term to 'Y1' is
        // expected to rebuild the number.
        act(list, "{return: null}", node("market#101"), node("market#101/currency#1"),
            node("market#101/currency#1/term#51"), "{click: 'btnedit'}", "{set: 'term', value: 'Y1'}");
        assertEquals("SHIBORCNY1年", list.active().getModel().getValue("number"));
        act(list, "{return: null}");
        JSONObject shown = act(list, "{item: 'tblnew'}").getJSONArray("shown").getJSONObject(0);
        // The shown form receives the selected rate's id as the string "51", not a number.
        assertEquals("51", shown.getJSONObject("params").get("referrateid"));
    }

    @Test
    void rateListShowsTheNewestEnabledValueUpToTheDate() {
        FormView list = Forms.open(JSON.parseObject("{list: 'tbd_referrate',"
            + " params: {PARAM_BIZDATEVAL: '2026-12-15'}}"));
        JSONObject row = list.report().getJSONArray("data").getJSONObject(0);
        // compareTo ignores scale, so a stored value such as 1.60 still matches 1.6.
        assertEquals(0, new BigDecimal("1.6").compareTo(row.getBigDecimal("rate")));
    }

    @Test
    void settleConfigPicksNeedTheirDrivingFields() {
        FormView form = Forms.open(JSON.parseObject("{form: 'tbd_settleconfig'}"));
        // Before org is filled, picking a bank account is expected to be cancelled. The org picker
        // is expected to list 100 and 101.
        assertEquals(true, act(form, "{f7: 'bankaccount', pick: [401]}").getJSONObject("f7").get("cancelled"));
        assertEquals(List.of(100L, 101L), act(form, "{f7: 'org', pick: [100]}").getJSONObject("f7").get("rows"));
        act(form, "{f7: 'counterparty', pick: [201]}", "{f7: 'settletype', pick: [301]}");
        // With org, counterparty and settle type set, the bank account picker is expected to list
        // 401 and 402, and picking 401 adds one currency row.
        JSONObject accounts = act(form, "{f7: 'bankaccount', pick: [401]}").getJSONObject("f7");
        assertEquals(List.of(401L, 402L), accounts.get("rows"));
        assertEquals(1, form.getModel().getEntryEntity("currencycol").size());
        // Changing org is expected to clear the chosen bank account.
        act(form, "{set: 'org', value: 101}");
        assertNull(form.getModel().getValue("bankaccount"));
    }

    @Test
    void importReportsEveryFailedCheckInOneMessage() {
        FormView form = Forms.open(JSON.parseObject("{form: 'tbd_settleconfig'}"));
        JSONObject refused = act(form, "{import: {org: {importprop: 'number', number: 'B'},"
            + " counterparty: {importprop: 'number', number: 'X'},"
            + " settletype: {importprop: 'number', number: 'JSFS00'},"
            + " bankaccount: {importprop: 'number', number: 'ACC3'},"
            + " currencycol: {importprop: 'number', number: 'USD'}}}");
        String message = refused.getJSONArray("notifications").getJSONObject(0).getString("error");
        // All failed checks are joined into one error, and the test expects it to split into six
        // lines on newlines; nothing is expected to be stored.
        assertEquals(6, message.split("\n").length);
        assertTrue(Store.records("tbd_settleconfig").isEmpty());
    }

    @Test
    void calendarSettingsGenerateTheDaysAndUnlockSave() {
        // Uses the current month, so the expected row count follows the clock: for example, 30
        // rows in a 30-day month.
        YearMonth month = YearMonth.now();
        FormView form = Forms.open(JSON.parseObject("{form: 'tbd_workcalendar'}"));
        assertEquals(true, act(form, "{op: 'save'}").getJSONObject("operation").get("cancelled"));
        // The first OK, with the half-Sunday flag on, is expected to leave the settings form open,
        // as the following check on the active form shows.
        act(form, "{click: 'setworkcalendar'}", "{set: 'issunrest', value: true}",
            "{set: 'ishalfsunrest', value: true}", "{op: 'ok'}");
        assertEquals("tbd_workcalendar_set", form.active().getFormShowParameter().getFormId());
        // Working hours 9 to 12 and 13 to 18, with expiry set to the current month. This OK is
        // expected to generate one entry row per day of the month.
        act(form, "{set: 'ishalfsunrest', value: false}", "{set: 'hourofbegintimeam', value: '9'}",
            "{set: 'minofbegintimeam', value: '0'}", "{set: 'hourofendtimeam', value: '12'}",
            "{set: 'minofendtimeam', value: '0'}",
            "{set: 'hourofbegintimepm', value: '13'}", "{set: 'minofbegintimepm', value: '0'}",
            "{set: 'hourofendtimepm', value: '18'}", "{set: 'minofendtimepm', value: '0'}",
            "{set: 'expireyearto', value: '" + month.getYear() + "'}",
            "{set: 'expiremonthto', value: '" + month.getMonthValue() + "'}", "{op: 'ok'}");
        assertEquals(month.lengthOfMonth(), form.getModel().getEntryRowCount("entitys"));
        act(form, "{click: 'workcalendarap', value: {dates: ['" + month.atDay(1) + "'], dateType: '4'}}");
        // Index lengthOfMonth is one past the generated rows, so the click on day 1 is expected to
        // have appended a row whose year is the current year.
        DynamicObject picked = form.getModel().getEntryRowEntity("entitys", month.lengthOfMonth());
        assertEquals(month.getYear(), picked.getInt("year"));
        assertEquals(true, act(form, "{op: 'save'}").getJSONObject("operation").get("success"));
    }
}
