/*
 * Tests the market-data and settings forms through the form host. Each test opens a form or list
 * from a JSON spec with FormJobsTest.open, drives it with JSON action strings through
 * FormJobsTest.act, and then checks either model values or the report that act returns. The store
 * is loaded from the market.json resource before every test. Action order matters in several
 * tests: a row is added before a value is set on it, and an entry row is focused before sub-entry
 * rows are added under it.
 */
package kd.tmc.fbd.formplugin;

import static kd.tmc.fbd.formplugin.FormJobsTest.act;
import static kd.tmc.fbd.formplugin.FormJobsTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormView;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The market-data and settings forms and lists, run by the form host on market.json (helpers of FormJobsTest). */
class MarketFormsTest {

    @BeforeEach
    void fillStore() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/market.json")) {
            // The resource is read as UTF-8 text. Feature.OrderedField keeps the JSON keys in file
            // order while parsing. If the resource is missing, the stream is null and readAllBytes
            // throws.
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        }
    }

    /**
     * Returns the primary key of the base-data object held in field key at the given row, or null
     * when the field is empty. The tests pass row -1 for header fields, so the expectations can be
     * plain Long lists; a value that is not a DynamicObject fails the cast.
     */
    private static Object pk(FormView view, String key, int row) {
        Object value = view.getModel().getValue(key, row);
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void currencyPairTakesDefaultMarketsAndTheirDiscountCurves() {
        // The parentParams value pid 5 is expected to land in the form's own pid field, as checked
        // below.
        FormView view = open("{form: 'tbd_currencypair', params: {protecttype: '61'}, parentParams: {pid: 5, pricerule: 81}}");
        // Although 21 is picked on quotemarket, the picker is expected to list only rows 11 and
        // 12, and quotemarket is expected to end up as 11.
        JSONObject report = act(view, "{set: 'calculatefunction', value: 'ratepairty'}", "{set: 'basiscurrency', value: 2}",
            "{set: 'quotecurrency', value: 1}", "{f7: 'quotemarket', pick: [21]}");
        // The order is basis market, basis curve, quote market, quote curve: basis currency 2 is
        // expected to get market 21 with curve 41, and quote currency 1 to get market 11 with
        // curve 31, under price rule 81.
        assertEquals(List.of(21L, 41L, 11L, 31L), List.of(pk(view, "basismarket", -1), pk(view, "basisyieldcurve", -1),
            pk(view, "quotemarket", -1), pk(view, "quoteyieldcurve", -1)));
        assertEquals("USD/CNY", view.getModel().getValue("number"));
        assertEquals(5L, view.getModel().getValue("pid"));
        assertEquals(List.of(11L, 12L), report.getJSONObject("f7").get("rows"));
        assertEquals(true, report.getJSONObject("mustInput").get("quoteyieldcurve"));
    }

    @Test
    void dateAxisResetsBadTermsAndRefusesARepeatedPoint() {
        FormView view = open("{form: 'tbd_dateaxis'}");
        // The term '3X' is expected to be cleared. The second addRow makes row 1, which the
        // repeated point is set on next.
        act(view, "{set: 'period', value: '3X'}", "{addRow: 'entrys'}", "{set: 'point', value: '1M', row: 0}", "{addRow: 'entrys'}");
        assertEquals("", view.getModel().getValue("period"));
        assertTrue(act(view, "{set: 'point', value: '1M', row: 1}").containsKey("notifications"));
        assertEquals("", view.getModel().getValue("point", 1));
        // 'M1' is also expected to be cleared here, even though it does not repeat row 0's '1M'.
        act(view, "{set: 'point', value: 'M1', row: 1}");
        assertEquals("", view.getModel().getValue("point", 1));
    }

    @Test
    void defaultSetReopensTheStoredRecordAndRefusesRepeats() {
        FormView view = open("{form: 'tbd_defaultset'}");
        // With no id given, the form is expected to open the stored record 71.
        assertEquals(71L, view.getModel().getDataEntity().getPkValue());
        // Trade type 61 set on the new row 1 is expected to be refused with a notification,
        // leaving the field empty.
        JSONObject report = act(view, "{addRow: 'entrys'}", "{set: 'tradetype', value: 61, row: 1}");
        assertTrue(report.containsKey("notifications"));
        assertNull(pk(view, "tradetype", 1));
        assertEquals(List.of(61L, 63L), act(view, "{f7: 'tradetype', row: 1, pick: [62]}").getJSONObject("f7").get("rows"));
        // Entry row 0 is focused first so that the added sub-entry row belongs to it; currency 2
        // on sub-row 2 is expected to be refused.
        act(view, "{focusRow: 'entrys', row: 0}", "{addRow: 'subentrys'}", "{set: 'currency', value: 2, row: 2}");
        assertNull(pk(view, "currency", 2));
        // When two markets are picked, only 12 is expected to stay in row 0.
        act(view, "{f7: 'market', row: 0, pick: [21, 12]}");
        assertEquals(12L, pk(view, "market", 0));
    }

    @Test
    void defaultsAndYieldsSavedOnTheirFormsFillTheCurrencyPairUntilTheDefaultsAreDeleted() {
        FormView defaults = open("{form: 'tbd_defaultset'}");
        // Saves defaults for trade type 63 under entry row 1: currency 1 maps to market 12 and
        // currency 2 to market 21. The entry row is focused before its sub-rows are added.
        act(defaults, "{addRow: 'entrys'}", "{set: 'tradetype', value: 63, row: 1}", "{focusRow: 'entrys', row: 1}",
            "{addRow: 'subentrys'}", "{set: 'currency', value: 1, row: 0}", "{set: 'market', value: 12, row: 0}",
            "{addRow: 'subentrys'}", "{set: 'currency', value: 2, row: 1}", "{set: 'market', value: 21, row: 1}", "{op: 'save'}");
        // Saves price rule 82 with markets 12 and 21, and yield curves 31 on row 0 and 41 on row
        // 2. The currency pair then refers to this rule through parentParams.
        act(open("{form: 'md_pricerule', id: 82}"), "{set: 'markets', value: [12, 21]}", "{set: 'yields', value: 31, row: 0}",
            "{set: 'yields', value: 41, row: 2}", "{op: 'save'}");
        String pair = "{form: 'tbd_currencypair', params: {protecttype: '63'}, parentParams: {pricerule: 82}}";
        String[] fill = {"{set: 'calculatefunction', value: 'ratepairty'}", "{set: 'basiscurrency', value: 2}", "{set: 'quotecurrency', value: 1}"};
        FormView view = open(pair);
        act(view, fill);
        // Basis currency 2 is expected to take market 21 and curve 41, and quote currency 1 to
        // take market 12 and curve 31, from the defaults and rule saved above.
        assertEquals(List.of(21L, 41L, 12L, 31L), List.of(pk(view, "basismarket", -1), pk(view, "basisyieldcurve", -1),
            pk(view, "quotemarket", -1), pk(view, "quoteyieldcurve", -1)));
        // Deletes the defaults through the same view that saved them. The pair is then opened
        // again and filled the same way, and no markets are expected.
        act(defaults, "{op: 'delete'}");
        view = open(pair);
        act(view, fill);
        assertNull(pk(view, "basismarket", -1));
        assertNull(pk(view, "quotemarket", -1));
    }

    @Test
    void investModelLocksAReferencedModelAndSwitchesFieldsByProfitAndVariety() {
        // Record 91 is expected to open read-only, in VIEW status with the save button hidden.
        JSONObject referenced = open("{form: 'cim_investmodel', id: 91}").report();
        assertEquals("VIEW", referenced.getString("status"));
        assertEquals(false, referenced.getJSONObject("visible").get("bar_save"));
        FormView view = open("{form: 'cim_investmodel'}");
        assertEquals("totalcallint", view.getModel().getValue("intcalmethod"));
        // With variety 95 and profit type 'share', ratetype is expected to offer three items and
        // be cleared, and basis is expected to no longer be required.
        JSONObject report = act(view, "{set: 'investvarieties', value: 95}", "{set: 'profittype', value: 'share'}");
        assertEquals(3, report.getJSONObject("comboItems").getJSONArray("ratetype").size());
        assertNull(view.getModel().getValue("ratetype"));
        assertEquals(false, report.getJSONObject("mustInput").get("basis"));
    }

    @Test
    void investModelKeepsTheStoredBasisOfAnUnreferencedModel() {
        // The stored basis is expected to survive opening, and opening is expected not to mark the
        // data as changed.
        FormView view = open("{form: 'cim_investmodel', id: 92}");
        assertEquals("actual_365", view.getModel().getValue("basis"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void marketPickerRefusesMarketsOfTwoCurrencies() {
        FormView list = open("{list: 'tbd_marketinfo', params: {FBD_FEESCHEME_CURR_VALIDATE: true}}");
        // The test name treats markets 11 and 21 as having two different currencies: that
        // selection is expected to cancel the OK click. The pair 11 and 12 is expected to close
        // the list.
        assertEquals("btnok", act(list, "{select: [11, 21]}", "{click: 'btnok'}").get("clickCancelled"));
        assertEquals(true, act(list, "{select: [11, 12]}", "{click: 'btnok'}").get("closed"));
    }

    @Test
    void pandaListShowsCaptionsAndOperationPickerReturnsTheChosen() {
        JSONObject row = open("{list: 'fbd_panda'}").report().getJSONArray("data").getJSONObject(0);
        assertEquals("Details.Amount", row.get("schemeentry.billmatchidfield"));
        assertEquals("Payee.Name", row.get("schemeentry.billnotifyfield"));
        // billcheckAll is a JSON object carried as an escaped string inside the spec. The picker
        // lists both of its operations, but OK is expected to return only 'save', the one named in
        // billcheck.
        FormView picker = open("{form: 'fbd_panda_operate', params: {billcheck: ',save,', "
            + "billcheckAll: '{\"save\": \"Save\", \"audit\": \"Audit\"}'}}");
        assertEquals(2, picker.getModel().getEntryEntity("entitylist").size());
        Object returned = act(picker, "{click: 'btnok'}").get("returned");
        assertEquals(List.of(Map.of("operationName", "Save", "operationNumber", "save")), returned);
    }

    @Test
    void userGroupUsedByANoticeSchemeIsNotDeleted() {
        FormView list = open("{list: 'fbd_usergroup'}");
        // Deleting 121 and 122 together is expected to cancel the whole operation. Deleting 122
        // alone then succeeds, while 121 stays, which the test name ties to a notice scheme.
        assertEquals(true, act(list, "{select: [121, 122]}", "{op: 'delete'}").getJSONObject("operation").get("cancelled"));
        act(list, "{select: [122]}", "{op: 'delete'}");
        assertFalse(Store.contains("fbd_usergroup", 122L));
        assertTrue(Store.contains("fbd_usergroup", 121L));
    }

    @Test
    void priceRuleAsksBeforeASecondDefaultAndKeepsYieldRowsByMarket() {
        FormView view = open("{form: 'md_pricerule', id: 82}");
        // Turning defaultrule on is expected to ask a question; answering Cancel sets the flag
        // back to false.
        act(view, "{set: 'defaultrule', value: true}", "{answer: 'Cancel'}");
        assertEquals(false, view.getModel().getValue("defaultrule"));
        // Markets 11 and 21 together with the picked curves 31 and 41 are expected to give four
        // yield rows, where row 3 is of type 'ref' and row 2 uses 'cubic' bootstrapping.
        act(view, "{set: 'markets', value: [11, 21]}", "{f7: 'yields', row: 2, pick: [31, 41]}");
        assertEquals(4, view.getModel().getEntryEntity("yield").size());
        assertEquals("ref", view.getModel().getValue("type", 3));
        assertEquals("cubic", view.getModel().getValue("bootstrap", 2));
        assertEquals("VIEW", act(view, "{viewDetail: 'yields', row: 2}").getJSONArray("shown").getJSONObject(0).getString("status"));
        // Once markets shrink to [21] and a row is added, picking curve 31 on row 2 is expected to
        // raise an exception.
        act(view, "{set: 'markets', value: [21]}", "{addRow: 'yield'}");
        assertTrue(act(view, "{f7: 'yields', row: 2, pick: [31]}").containsKey("exception"));
    }
}
