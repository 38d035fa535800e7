/*
 * JUnit tests that drive the fund-org view form, its list and its dialogs through the form host,
 * then check the store. Before each test, fillStore reloads /companysys.json, so every test starts
 * from the same views, orgs and authorizations. Tests open forms or lists with Forms.open and play
 * lenient JSON actions through act. They then compare the report with lists built by viewId,
 * orgsOf and authsOf from QueryServiceHelper queries. The expected ids, such as views 1 to 3,
 * authorization 32 and role R01, come from that scenario file.
 */
package kd.tmc.fbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Forms;
import host.Metadata;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.helper.CompanySysViewHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/** The fund-org view jobs of companysys and companysysauth, run by the form host. */
class CompanySysJobsTest {

    @BeforeEach
    void fillStore() throws IOException {
        // A missing resource gives a null stream, and the test fails with a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/companysys.json")) {
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Actions are parsed leniently, so unquoted keys and single quotes work. They are played in
     * order, and only the report after the last action is returned.
     */
    private static JSONObject act(FormView view, String... actions) {
        for (String action : actions) {
            Forms.act(view, JSON.parseObject(action));
        }
        return view.report();
    }

    /**
     * Fills number, name and scope, checks org 100 in bizunittree and adds it with btn_addnode. It
     * then checks 100 in bizviewtree, unchecks it in bizunittree and checks addedOrg. addedOrg is
     * left checked but not yet added, so callers finish with btn_addnode or a search.
     */
    private static FormView newView(String number, String scope, String addedOrg) {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_companysysviewsch'}"));
        act(view, "{set: 'number', value: '" + number + "'}", "{set: 'name', value: 'View'}",
            "{set: 'scope', value: '" + scope + "'}", "{check: 'bizunittree', node: '100'}", "{click: 'btn_addnode'}",
            "{check: 'bizviewtree', node: '100'}", "{uncheck: 'bizunittree', node: '100'}",
            "{check: 'bizunittree', node: '" + addedOrg + "'}");
        return view;
    }

    private static long viewId(String number) {
        // If no view has the number, queryOne gives null and getLong throws.
        return QueryServiceHelper.queryOne("fbd_companysysviewsch", "id", new QFilter("number", "=", number).toArray())
            .getLong("id");
    }

    private static List<Long> orgsOf(long viewId) {
        // The rows are ordered by org.id, so the lists compare equal whatever order the orgs were
        // saved in.
        return QueryServiceHelper.query("bos_org_structure", "org.id", new QFilter("view", "=", viewId).toArray(),
            "org.id").stream().map(row -> row.getLong("org.id")).collect(Collectors.toList());
    }

    private static List<String> authsOf(long viewId) {
        // Each authorization becomes "user/role/defaultuser". Rows with no role show "null", as in
        // "1/null/D". The strings are sorted, so the expected lists must be in string order.
        return QueryServiceHelper.query("fbd_companysysauth", "authuser.id,authrole.id,defaultuser",
            new QFilter("companysysview", "=", viewId).toArray()).stream()
            .map(row -> row.getLong("authuser.id") + "/" + row.getString("authrole.id") + "/" + row.getString("defaultuser"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void newViewSavesItsOrgsAuthorizationsAndSchema() {
        FormView view = newView("FV09", "auth", "101");
        // After 101 is added, the search for 'Gam' and a second add are expected to bring the
        // saved orgs to 100, 101, 103 and 104.
        act(view, "{search: 'orgsearchap', text: 'Gam'}", "{click: 'btn_addnode'}",
            "{addRow: 'roleentity'}", "{f7: 'rolename', row: 0, pick: ['R01']}");
        JSONObject saved = act(view, "{op: 'bizsave'}");
        assertEquals(true, saved.get("returned"));
        long id = viewId("FV09");
        assertEquals(List.of(100L, 101L, 103L, 104L), orgsOf(id));
        // The picked role R01 is saved with user 0 and default "N", next to the creator row
        // "1/null/D".
        assertEquals(List.of("0/R01/N", "1/null/D"), authsOf(id));
        // The org view schema is stored under the same id as the view.
        assertEquals("FV09", Store.load("bos_org_viewschema", id, null).getString("number"));
    }

    @Test
    void moreThanFiftyChangesSaveInTheTaskAndCloseOnSuccess() {
        // This adds orgs 201 to 252 (H1 to H52), each under parent 200 in structure view 1. Adding
        // 200 to the new view then gives 100 + 200 + 52 children = 54 orgs.
        for (int i = 1; i <= 52; i++) {
            Store.save(Scenario.record(Metadata.type("bos_org"), JSON.parseObject("{id: " + (200 + i) + ", number: 'H" + i + "'}")));
            Store.save(Scenario.record(Metadata.type("bos_org_structure"),
                JSON.parseObject("{view: 1, org: " + (200 + i) + ", parent: 200, longnumber: 'G!H!H" + i + "'}")));
        }
        FormView view = newView("FV10", "all", "200");
        JSONObject saved = act(view, "{click: 'btn_addnode'}", "{op: 'bizsave'}");
        // The first notification's only key is its kind, and here it is expected to be "success".
        assertEquals("success", saved.getJSONArray("notifications").getJSONObject(0).keySet().iterator().next());
        assertEquals(true, saved.get("returned"));
        assertEquals(54, orgsOf(viewId("FV10")).size());
    }

    @Test
    void creatorRowStaysAndSaveNeedsARoot() {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_companysysviewsch'}"));
        // Row 0 of userentity is focused first, so deleteentry targets that row.
        act(view, "{set: 'scope', value: 'auth'}", "{focusRow: 'userentity', row: 0}");
        JSONObject deleted = act(view, "{op: 'deleteentry', params: {entryId: 'userentity'}}");
        // Deleting that row is cancelled, and it keeps defaultuser "D".
        assertEquals(true, deleted.getJSONObject("operation").get("cancelled"));
        assertEquals("D", view.getModel().getValue("defaultuser", 0));
        // The bizviewtree is still empty, so saving is cancelled.
        assertEquals(true, act(view, "{op: 'bizsave'}").getJSONObject("operation").get("cancelled"));
    }

    @Test
    void storedViewTakesDraggedAndLosesRemovedOrgs() {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_companysysviewsch', id: 2}"));
        assertEquals(2, view.getModel().getEntryEntity("userentity").size());
        // 103 is dragged under 100, then 102 is checked and removed, so view 2 saves as 100 and
        // 103.
        act(view, "{drag: 'bizviewtree', node: '103', to: '100'}", "{check: 'bizviewtree', node: '102'}",
            "{click: 'btn_deletenode'}", "{op: 'bizsave'}");
        assertEquals(List.of(100L, 103L), orgsOf(2L));
        // View 1 reopened is expected to have its number field disabled.
        assertEquals(false, Forms.open(JSON.parseObject("{form: 'fbd_companysysviewsch', id: 1}")).report()
            .getJSONObject("enabled").get("number"));
    }

    @Test
    void listRefusesEnabledViewsAndDeletesConfirmedOnesWithAuthorizations() {
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_companysysviewsch'}"));
        // Deleting view 1 is refused, while view 3 goes after a Yes answer. That leaves rows 1 and
        // 2, and view 3's authorization 33 is gone.
        act(list, "{select: [1]}", "{item: 'tbldel', op: 'delete'}");
        act(list, "{select: [3]}", "{item: 'tbldel', op: 'delete'}", "{answer: 'Yes'}");
        assertEquals(List.of(1L, 2L), list.report().get("rows"));
        assertNull(Store.load("fbd_companysysauth", 33L, null));
    }

    @Test
    void withdrawListDeletesSelectedAuthorizationsAndStampsTheView() {
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_companysysviewsch'}"));
        // disauth on view 2 opens a child list that offers authorization 32. Confirming it leaves
        // only the creator row, and view 2's modifier is set to user 1.
        JSONObject shown = act(list, "{select: [2]}", "{op: 'disauth'}");
        assertEquals(List.of(32L), shown.getJSONArray("children").getJSONObject(0).get("rows"));
        JSONObject done = act(list, "{select: [32]}", "{click: 'btnok'}");
        assertEquals(true, done.getJSONArray("children").getJSONObject(0).get("returned"));
        assertEquals(List.of("1/null/D"), authsOf(2L));
        assertEquals(1L, Store.load("fbd_companysysviewsch", 2L, null).getLong("modifier"));
    }

    @Test
    void appendDialogAddsTheChosenUsersAndRoles() {
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_companysysviewsch'}"));
        // The appended user 3 is saved as "3/null/N", and role R02 is saved with user 0 as
        // "0/R02/N".
        act(list, "{select: [2]}", "{op: 'authappend'}", "{addRow: 'userentity'}", "{f7: 'user', row: 0, pick: [3]}",
            "{addRow: 'roleentity'}", "{f7: 'rolename', row: 0, pick: ['R02']}", "{click: 'btnok'}");
        assertEquals(List.of("0/R02/N", "1/null/D", "2/null/N", "3/null/N"), authsOf(2L));
    }

    @Test
    void pickedUserFillsItsRowAndChosenUsersAreLeftOut() {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_companysysviewsch', id: 2}"));
        // The new row is row 2, after view 2's two stored rows. Of the picked [1, 3], the picker
        // offers only 3, because user 1 is already in the entry.
        JSONObject f7 = act(view, "{addRow: 'userentity'}", "{f7: 'user', row: 2, pick: [1, 3]}").getJSONObject("f7");
        assertEquals(List.of(3L), f7.get("rows"));
        DynamicObject row = view.getModel().getEntryEntity("userentity").get(2);
        // The row is filled from user 3, with worknumber U3, default "N" and not forbidden.
        assertEquals("U3", row.getString("worknumber"));
        assertEquals("N", row.getString("defaultuser"));
        assertFalse(row.getBoolean("userforbidden"));
    }

    /** The rule that tmc registers on deleting a view, which these tests run without. */
    public static class DefaultViewStays extends AbstractTmcBizOppValidator {
        @Override
        public void validate(ExtendedDataEntity[] bills) {
            // Each bill whose id CompanySysViewHelper.idDefaultViewId accepts gets one error,
            // which makes the operation refuse that bill.
            Arrays.stream(bills).filter(bill -> CompanySysViewHelper.idDefaultViewId(bill.getDataEntity().getLong("id")))
                .forEach(bill -> addErrorMessage(bill, "The default view stays."));
        }
    }

    @Test
    void refusedDeleteKeepsTheViewsAuthorizations() {
        // View 4 is disabled and marked default, and authorization 34 belongs to it.
        Store.save(Scenario.record(Metadata.type("fbd_companysysviewsch"),
            JSON.parseObject("{id: 4, number: 'FV04', scope: 'auth', enable: '0', status: 'C', isdefault: '1', creator: 1}")));
        Store.save(Scenario.record(Metadata.type("fbd_companysysauth"),
            JSON.parseObject("{id: 34, companysysview: 4, authtype: 'user', authuser: 2, defaultuser: 'N'}")));
        FormView list = Forms.open(JSON.parseObject("{list: 'fbd_companysysviewsch'}"));
        JSONObject refused = act(list, "{select: [4]}", "{item: 'tbldel', op: 'delete'}", "{answer: 'Yes'}");
        // The delete is refused, so view 4 keeps its authorization and the first notification is
        // an error.
        assertEquals(List.of("2/null/N"), authsOf(4L));
        assertEquals("error", refused.getJSONArray("notifications").getJSONObject(0).keySet().iterator().next());
    }
}
