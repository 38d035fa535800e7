/*
 * JUnit tests of the entity map model editor and the compare rule editor with its configuration
 * dialog, driven through the form host. Before each test, fillStore reloads /entitymapform.json.
 * Actions go through act, and a "return" action answers whatever picker or dialog the last click
 * opened. mapModel and compareRule build partly filled editors that several tests continue from.
 * offered reads the property list a picker was opened with.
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
import kd.tmc.fbp.common.compare.api.bean.CompareRuleConfigBean;

/** The entity map model and compare rule editors of entitymap and compare, run by the form host. */
class EntityMapCompareFormTest {

    @BeforeEach
    void fillStore() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/entitymapform.json")) {
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** Plays the actions and gives what the view recorded. */
    private static JSONObject act(FormView view, String... actions) {
        for (String action : actions) {
            Forms.act(view, JSON.parseObject(action));
        }
        return view.report();
    }

    /** The properties the picker opened by the click offers. */
    private static Object offered(FormView view, String click) {
        // Reads "props" from the params of the first shown form. If the click shows nothing, this
        // throws, so tests that expect a refused picker read the report directly.
        return act(view, "{click: '" + click + "'}").getJSONArray("shown").getJSONObject(0).getJSONObject("params").get("props");
    }

    private static FormView mapModel() {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_entitymapmodel'}"));
        // A source entity, a target entity and a relation type must be set before the field
        // pickers open.
        act(view, "{set: 'biztype', value: 'pay'}", "{set: 'checkop', value: ',save,'}", "{set: 'srcentity', value: 1}",
            "{set: 'tagentity', value: 2}", "{set: 'billrelationtype', value: 'h2h_sid'}");
        // The source match picker is expected to offer exactly id and billno. The following
        // actions answer it with 'id,id', answer the target picker with
        // 'sourcebillid,sourcebillid', and pick billno for entry row 0.
        assertEquals(List.of("id,id", "billno,billno"), offered(view, "matchsrcfield"));
        act(view, "{return: 'id,id'}", "{click: 'matchtagfield'}", "{return: 'sourcebillid,sourcebillid'}",
            "{addRow: 'entryentity'}", "{set: 'proptype', value: 'all', row: 0}", "{click: 'srcfieldname'}", "{return: 'billno,billno'}");
        return view;
    }

    @Test
    void entityMapModelIsFilledThroughPickersAndSaved() {
        FormView view = mapModel();
        // For the target field of row 0, only remark is offered.
        assertEquals(List.of("remark,remark"), offered(view, "targetfieldname"));
        // The filter row, actpayamt > 100, is stored in datafilter_TAG when saved.
        act(view, "{return: 'remark,remark'}", "{filter: 'ffiltergrid', rows: [{fieldName: 'actpayamt', compareType: '>', value: 100}]}");
        assertTrue(act(view, "{op: 'save'}").getJSONObject("operation").getBoolean("success"));
        DynamicObject saved = Store.load("fbd_entitymapmodel", view.getModel().getDataEntity().getPkValue(), null);
        // The number combines the two entities and the biztype 'pay'.
        assertEquals("fbd_suretybill->cas_paybill(pay)", saved.getString("number"));
        assertEquals("remark", saved.getDynamicObjectCollection("entryentity").get(0).getString("targetfield"));
        assertTrue(saved.getString("datafilter_TAG").contains("actpayamt"));

        FormView reopened = Forms.open(JSON.parseObject("{form: 'fbd_entitymapmodel', id: " + saved.getPkValue() + "}"));
        // Reopening brings back the one saved filter row.
        assertEquals(1, reopened.report().getJSONObject("filterRows").getJSONArray("ffiltergrid").size());
        act(reopened, "{filter: 'ffiltergrid', rows: []}", "{op: 'save'}");
        // An empty filter saves as null, not as an empty condition.
        assertNull(Store.load("fbd_entitymapmodel", saved.getPkValue(), null).get("datafilter_TAG"));
    }

    @Test
    void pickersAreRefusedWithoutTheirEntityAndDrivingFieldsClearTheirs() {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_entitymapmodel'}"));
        // With no source entity, the click records an exception and no picker is shown.
        JSONObject clicked = act(view, "{click: 'matchsrcfield'}");
        assertTrue(clicked.containsKey("exception"));
        assertFalse(clicked.containsKey("shown"));
        // With biztype 'attachment', choosing target entity 2 fills tagattach with its one
        // attachment panel and selects it.
        JSONObject attach = act(view, "{set: 'biztype', value: 'attachment'}", "{set: 'tagentity', value: 2}");
        assertEquals(List.of("attachmentpanel:附件(attachmentpanel)"), attach.getJSONObject("comboItems").get("tagattach"));
        assertEquals("attachmentpanel", view.getModel().getValue("tagattach"));

        view = mapModel();
        // Changing the relation type clears the chosen source match field and removes the entry
        // rows.
        act(view, "{set: 'billrelationtype', value: 'h2h_tid'}");
        assertTrue(view.getModel().getValue("matchsrcfieldval").toString().isBlank());
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void ruleSetsOfTheCheckedOperationsOpenAfterCheckbizrule() {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_entitymapmodel'}"));
        // checkbizrule shows the rule sets of the checked save operation on entity 2 in VIEW
        // status, filtered to id 801 from the scenario.
        JSONObject shown = act(view, "{set: 'checkop', value: ',save,'}", "{set: 'tagentity', value: 2}", "{op: 'checkbizrule'}")
            .getJSONArray("shown").getJSONObject(0);
        assertEquals("bos_opbizruleset", shown.get("billFormId"));
        assertEquals(List.of("id in [801]"), shown.get("filters"));
        assertEquals("VIEW", shown.getString("status"));
    }

    private static FormView compareRule() {
        FormView view = Forms.open(JSON.parseObject("{form: 'fbd_comparerule'}"));
        // The click opens the configuration dialog for row 0. Later actions act on that dialog
        // until btnok closes it.
        act(view, "{set: 'entitytypesrc', value: 1}", "{set: 'entitytypetar', value: 2}", "{addRow: 'entryentity'}", "{click: 'ruleconfig'}");
        return view;
    }

    @Test
    void compareRuleRowsAreConfiguredThroughTheDialogAndSaved() {
        FormView view = compareRule();
        // Row 0 compares currency for equality. Row 1 compares amount with actpayamt as 'diff'
        // with a tolerance of 0.01.
        act(view, "{addRow: 'entryentity'}", "{set: 'srcfields', value: 'currency', row: 0}", "{set: 'relation', value: 'equal', row: 0}",
            "{set: 'targetfield', value: 'currency', row: 0}", "{addRow: 'entryentity'}", "{set: 'srcfields', value: 'amount', row: 1}",
            "{set: 'relation', value: 'diff', row: 1}", "{set: 'targetfield', value: 'actpayamt', row: 1}",
            "{set: 'extval', value: '0.01', row: 1}", "{click: 'btnok'}");
        // On OK, the rules come back as a JSON array in row 0's ruleconfigval_TAG, and ruleconfig
        // shows the printList text of the same rules.
        List<CompareRuleConfigBean> rules = JSON.parseArray((String) view.getModel().getValue("ruleconfigval_TAG", 0), CompareRuleConfigBean.class);
        assertEquals("0.01", rules.get(1).getExtraVal());
        assertEquals(CompareRuleConfigBean.printList(rules), view.getModel().getValue("ruleconfig", 0));

        // The condition picker's answer carries expression and exprTran, and the row field shows
        // the expression.
        act(view, "{click: 'e_detailcondition'}", "{return: '{\"expression\": \"amount > 100\", \"exprTran\": \"amount > 100\"}'}");
        assertEquals("amount > 100", view.getModel().getValue("e_detailcondition", 0));
        act(view, "{addRow: 'entryentityorg'}", "{set: 'orgconfig', value: 100, row: 0}");
        assertTrue(act(view, "{op: 'save'}").getJSONObject("operation").getBoolean("success"));
        // With an org row added, saving sets forentireorg to "0".
        assertEquals("0", view.getModel().getValue("forentireorg"));
        // Changing the source type clears the configured rows.
        act(view, "{set: 'entitytypesrc', value: 2}");
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void configDialogRefusesToOpenWithoutTypesAndToReturnBadRules() {
        // Opening the dialog directly, without source and target types, is refused.
        assertTrue(Forms.open(JSON.parseObject("{form: 'fbd_compareruleconfig'}")).report().containsKey("refused"));
        FormView view = compareRule();
        // OK with no rules leaves a notification on the still-open dialog.
        assertTrue(act(view, "{click: 'btnok'}").getJSONArray("children").getJSONObject(0).containsKey("notifications"));
        // A 'diff' rule without an extval is not returned. The value stays empty, the dialog stays
        // active and extval of row 0 is enabled.
        act(view, "{addRow: 'entryentity'}", "{set: 'srcfields', value: 'amount', row: 0}", "{set: 'relation', value: 'diff', row: 0}",
            "{set: 'targetfield', value: 'actpayamt', row: 0}", "{click: 'btnok'}");
        assertTrue(view.getModel().getValue("ruleconfigval_TAG", 0).toString().isEmpty());
        assertEquals(view.active().report().getJSONObject("enabled").get("extval[0]"), true);
    }

    @Test
    void clearedConditionDropsItsStoredExpression() {
        FormView view = compareRule();
        // The first return answers the open configuration dialog with nothing. The condition is
        // then set and answered with '', which drops its stored expression.
        act(view, "{return: null}", "{click: 'e_detailcondition'}", "{return: '{\"expression\": \"amount > 100\"}'}",
            "{click: 'e_detailcondition'}", "{return: ''}");
        assertNull(view.getModel().getValue("detailcondition_real_TAG_TAG", 0));
    }
}
