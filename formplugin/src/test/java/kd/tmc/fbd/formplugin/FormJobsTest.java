/*
 * JUnit tests of the company management property form, its change bill and change bill list, the
 * market info tree list and the counterparty form, list and import dialog, all run through the
 * form host. Before each test, fillStore reloads /forms.json. open and act parse lenient JSON
 * steps and actions. The ids used, such as orgs 101 to 103, bills 11 to 13 and 21 to 23 and
 * counterparties 51 and 52, come from that file.
 */
package kd.tmc.fbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Forms;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The form and list plug-ins of companyprop, common and counterparty, run by the form host. */
class FormJobsTest {

    @BeforeEach
    void fillStore() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/forms.json")) {
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    static FormView open(String step) {
        return Forms.open(JSON.parseObject(step));
    }

    /** Plays the actions and gives what the view recorded. */
    static JSONObject act(FormView view, String... actions) {
        for (String action : actions) {
            Forms.act(view, JSON.parseObject(action));
        }
        return view.report();
    }

    @Test
    void companyPropTakesParentOrgAndLimitsShareholders() {
        // parentCache supplies the org id as a string, and the form sets org to 101.
        FormView view = open("{form: 'fbd_company_manageprop', parentCache: {orgid: '101'}}");
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertEquals(true, view.report().getJSONObject("visible").get("checkflexpanel"));
        // The org picker offers only 101 and 102, so picking 103 leaves nothing picked.
        JSONObject f7 = act(view, "{f7: 'selectorg', pick: [103]}").getJSONObject("f7");
        assertEquals(List.of(101L, 102L), f7.get("rows"));
        assertNull(f7.get("picked"));

        act(view, "{addRow: 'stockentry'}", "{set: 'groupinout', value: 'outgroup', row: 0}",
            "{set: 'stockright', value: 'Acme', row: 0}", "{set: 'proportion', value: 60, row: 0}",
            "{addRow: 'stockentry'}", "{set: 'groupinout', value: 'outgroup', row: 1}",
            "{set: 'stockright', value: 'Beta', row: 1}");
        // Out-of-group shares of 60 and 50 would total 110, which is over 100. The value is
        // refused with a notification and cleared. 40 gives exactly 100 and is kept, and a
        // negative share is cleared.
        assertTrue(act(view, "{set: 'proportion', value: 50, row: 1}").containsKey("notifications"));
        assertNull(view.getModel().getValue("proportion", 1));
        act(view, "{set: 'proportion', value: 40, row: 1}");
        assertEquals(40, ((Number) view.getModel().getValue("proportion", 1)).intValue());
        act(view, "{set: 'proportion', value: -5, row: 1}");
        assertNull(view.getModel().getValue("proportion", 1));
    }

    @Test
    void inGroupShareholderIsPickedNotTyped() {
        FormView view = open("{form: 'fbd_company_manageprop'}");
        act(view, "{addRow: 'stockentry'}", "{set: 'groupinout', value: 'ingroup', row: 0}",
            "{set: 'stockright', value: 'Beta', row: 0}");
        assertNull(view.getModel().getValue("stockright", 0));
        // Picking org 102 fills both the name, Beta, and stockrightorgid.
        act(view, "{click: 'stockright'}", "{return: [102]}");
        assertEquals("Beta", view.getModel().getValue("stockright", 0));
        assertEquals(102L, view.getModel().getValue("stockrightorgid", 0));
    }

    @Test
    void startChangeIsRefusedWhileChanging() {
        // Bill 11 is already changing in the scenario, so startchange is cancelled.
        JSONObject report = act(open("{form: 'fbd_company_manageprop', id: 11}"), "{op: 'startchange'}");
        assertEquals(true, report.getJSONObject("operation").get("cancelled"));
    }

    @Test
    void changeMakesAChangeBillOfTheEditedFieldOrDropsAnEmptyOne() {
        JSONObject report = act(open("{form: 'fbd_company_manageprop', id: 12}"),
            "{set: 'logoutdate', value: '2027-01-31'}", "{op: 'change'}");
        DynamicObject change = Store.load("fbd_company_chg", report.getJSONArray("shown").getJSONObject(0).get("pkId"), null);
        assertEquals("12", change.getString("srcbillpk"));
        DynamicObject row = change.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of("logoutdate", "2027-01-31"), List.of(row.getString("fieldname"), row.getString("newvalue")));
        assertEquals(1, change.getDynamicObjectCollection("entryentity").size());
        assertTrue(Store.load("fbd_company_manageprop", 12L, null).getBoolean("ischanging"));

        int bills = Store.loadAll("fbd_company_chg").size();
        // Bill 13 with no edits gets a notification, no change bill is added and it is not marked
        // as changing.
        assertTrue(act(open("{form: 'fbd_company_manageprop', id: 13}"), "{op: 'change'}").containsKey("notifications"));
        assertEquals(bills, Store.loadAll("fbd_company_chg").size());
        assertFalse(Store.load("fbd_company_manageprop", 13L, null).getBoolean("ischanging"));
    }

    @Test
    void changeBillAuditsOnlyOnYes() {
        FormView view = open("{form: 'fbd_company_chg', id: 21}");
        // A No answer keeps status B, and only Yes audits the bill to C.
        act(view, "{op: 'beforeaudit'}", "{answer: 'No'}");
        assertEquals("B", Store.load("fbd_company_chg", 21L, null).getString("billstatus"));
        act(view, "{op: 'beforeaudit'}", "{answer: 'Yes'}");
        assertEquals("C", Store.load("fbd_company_chg", 21L, null).getString("billstatus"));
    }

    @Test
    void changeBillListFromABusinessBillIsNotNarrowedToTheOrg() {
        // With no business-bill data source the list shows nothing, and with dataSource 'bizBill'
        // it shows all three change bills.
        assertEquals(List.of(), open("{list: 'fbd_company_chg'}").report().get("rows"));
        assertEquals(List.of(21L, 22L, 23L),
            open("{list: 'fbd_company_chg', params: {dataSource: 'bizBill'}}").report().get("rows"));
    }

    @Test
    void treeListNewRecordTakesParamsAndStripsSpaces() {
        FormView view = open("{form: 'tbd_marketinfo', params: {type: 'interbank', currency: 1}}");
        // The params fill type and currency, and spaces are removed from the number, so "IB 0 1"
        // becomes "IB01".
        act(view, "{set: 'number', value: 'IB 0 1'}");
        assertEquals("interbank", view.getModel().getValue("type"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertEquals("IB01", view.getModel().getValue("number"));
    }

    @Test
    void counterpartyOffersHandMadeTypesAndRequiresPartyOnImported() {
        JSONObject created = open("{form: 'tbd_counterparty'}").report();
        // A new counterparty defaults to org 100, offers two party types and requires nothing
        // extra. Stored record 52 requires party.
        assertEquals(100L, created.getJSONObject("data").get("org"));
        assertEquals(2, created.getJSONObject("comboItems").getJSONArray("partytype").size());
        assertNull(created.get("mustInput"));
        assertEquals(true, open("{form: 'tbd_counterparty', id: 52}").report().getJSONObject("mustInput").get("party"));
    }

    @Test
    void importSavesTheChosenPartiesUnlessANumberClashes() {
        FormView list = open("{list: 'tbd_counterparty'}");
        // Confirming financial org 41 keeps the import dialog open, as the next line checks.
        // Confirming customer 31 closes it and saves counterparty CU1 with source "import" and
        // party 31.
        act(list, "{op: 'showform'}", "{set: 'finorginfo', value: [41]}", "{op: 'confirm'}");
        assertEquals("tbd_counterparty_imp", list.active().getFormShowParameter().getFormId());
        act(list, "{set: 'finorginfo', value: []}", "{set: 'customer', value: [31]}", "{op: 'confirm'}");
        assertEquals(list, list.active());
        DynamicObject saved = Store.records("tbd_counterparty").stream()
            .filter(party -> "CU1".equals(party.getString("number"))).findFirst().orElseThrow();
        assertEquals("import", saved.getString("source"));
        assertEquals(31L, saved.getLong("party"));
    }

    @Test
    void copyNeedsOneHandMadeRecord() {
        FormView list = open("{list: 'tbd_counterparty'}");
        // Copy needs exactly one selected record. Two records are cancelled, 52 alone is cancelled
        // and 51 alone succeeds.
        assertEquals(true, act(list, "{select: [51, 52]}", "{op: 'copy'}").getJSONObject("operation").get("cancelled"));
        assertEquals(true, act(list, "{select: [52]}", "{op: 'copy'}").getJSONObject("operation").get("cancelled"));
        assertEquals(true, act(list, "{select: [51]}", "{op: 'copy'}").getJSONObject("operation").get("success"));
    }

    @Test
    void clearedNumberAndProportionAreTakenAsEmpty() {
        FormView market = open("{form: 'tbd_marketinfo'}");
        // Setting the number and then the proportion to null must not record an exception.
        assertNull(act(market, "{set: 'number', value: 'IB 01'}", "{set: 'number', value: null}").get("exception"));
        FormView prop = open("{form: 'fbd_company_manageprop'}");
        act(prop, "{addRow: 'stockentry'}", "{set: 'groupinout', value: 'outgroup', row: 0}",
            "{set: 'stockright', value: 'Acme', row: 0}", "{set: 'proportion', value: 60, row: 0}");
        assertNull(act(prop, "{set: 'proportion', value: null, row: 0}").get("exception"));
    }
}
