/*
 * Checks the validators of async tasks, attachment types, company management props, compare rules,
 * currency pairs and date axes. Each test loads records into the host store, runs one operation on
 * a list of ids, and reads which ids passed and which were refused. The run helper takes the
 * records as the inside of a records JSON object. Results are compared through getSuccessPkIds,
 * through errorIds, which lists one entry per error in report order, and through outcome, which
 * flattens both into one string for substring checks.
 */
package kd.tmc.fbd.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Operations;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/** The validators of async .. dateaxis, run by the host on their entity's operation. */
class AsyncToDateAxisValidatorsTest {

    /**
     * A null snippet skips the load, so the operation runs on the store as earlier calls left it;
     * the delete step of the company sys view test relies on this. The option passed on is always
     * null here.
     */
    private static OperationResult run(String records, String operation, String entity, Object... bills) {
        if (records != null) {
            Scenario.load(JSON.parseObject("{records: {" + records + "}}"));
        }
        return Operations.execute(operation, entity, bills, null);
    }

    /** The ids that passed, then each error as "id:message". */
    private static String outcome(OperationResult result) {
        // The success list prints through List.toString, so a run where nothing passes starts with
        // "[] ", which the date axis loop matches with startsWith.
        return result.getSuccessPkIds() + " " + result.getAllErrorInfo().stream()
            .map(error -> error.getPkValue() + ":" + error.getMessage()).collect(Collectors.joining(" | "));
    }

    private static List<Object> errorIds(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).collect(Collectors.toList());
    }

    @Test
    void asyncTaskManualRunRefusedBySuccessRunningOrTerminatedStatus() {
        // Only status '1' lets manual execution run; each of the other three statuses is refused
        // with a message of its own, hence three distinct messages.
        OperationResult result = run("fbd_asynctask: [{id: 1, status: '3'}, {id: 2, status: '2'}, {id: 3, status: '5'},"
            + " {id: 4, status: '1'}]", "manualexec", "fbd_asynctask", 1L, 2L, 3L, 4L);
        assertEquals(List.of(4L), result.getSuccessPkIds());
        assertEquals(List.of(1L, 2L, 3L), errorIds(result));
        assertEquals(3, result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).distinct().count());
    }

    @Test
    void asyncTaskTerminateRefusedOnceSucceededOrTerminated() {
        OperationResult result = run("fbd_asynctask: [{id: 1, status: '3'}, {id: 2, status: '2'}, {id: 3, status: '5'}]",
            "terminate", "fbd_asynctask", 1L, 2L, 3L);
        assertEquals(List.of(2L), result.getSuccessPkIds());
        assertEquals(List.of(1L, 3L), errorIds(result));
    }

    @Test
    void attachmentTypeSaveChecksRowsNamesAndStoredNumber() {
        // Bills 11 and 12 share the number AT01. Row 2 of bill 12 is its only must-upload row with
        // no operate node, and its names b and c each appear twice. Bill 13 has no rows at all.
        OperationResult result = run("fbd_attachmenttype: ["
            + "{id: 11, number: 'AT01', entryentity: [{attachname: 'a', ismustupload: true, atoperatenode: 'submit'}]},"
            + "{id: 12, number: 'AT01', entryentity: [{attachname: 'b'}, {attachname: 'c', ismustupload: true},"
            + "  {attachname: 'b'}, {attachname: 'c'}]},"
            + "{id: 13, number: 'AT03'}]", "save", "fbd_attachmenttype", 11L, 12L, 13L);
        String outcome = outcome(result);
        assertEquals(List.of(11L), result.getSuccessPkIds());
        assertTrue(outcome.contains("12:附件分类信息第2行"), outcome);
        assertTrue(outcome.contains("（b，c）") || outcome.contains("（c，b）"), outcome);
        assertTrue(outcome.contains("“AT01”"), outcome);
        // errorIds keeps duplicates, so 12 appears once per error: three times, against once for
        // 13, while 11 saves. The asserts above only check that the row, repeated-name and AT01
        // messages occur somewhere in the outcome.
        assertEquals(List.of(12L, 12L, 12L, 13L), errorIds(result));
    }

    @Test
    void companyManagePropSaveRefusesSecondRecordOfOrgAndShareAbove100() {
        // The shares of 21 add to exactly 100 (60 + 40.00) and pass. Those of 22 add to 100.5
        // (59.5 + 41), and 22 also shares org 101 with record P23, which is loaded but not saved,
        // so 22 collects two errors.
        OperationResult result = run("fbd_company_manageprop: ["
            + "{id: 21, number: 'P21', org: {_entity: 'bos_org', id: 100}, stockentry: [{proportion: 60}, {proportion: 40.00}]},"
            + "{id: 22, number: 'P22', org: {_entity: 'bos_org', id: 101}, stockentry: [{proportion: 59.5}, {proportion: 41}]},"
            + "{id: 23, number: 'P23', org: {_entity: 'bos_org', id: 101}}]", "save", "fbd_company_manageprop", 21L, 22L);
        String outcome = outcome(result);
        assertEquals(List.of(21L), result.getSuccessPkIds());
        assertTrue(outcome.contains("编码：P23") && outcome.contains("100"), outcome);
        assertEquals(List.of(22L, 22L), errorIds(result));
    }

    @Test
    void companyManagePropUnauditRefusedOnceAChangeBillExists() {
        // Change bill 31 points at 22 with the management prop bill type. Bill 32 points at 21
        // under another type and so does not block 21, whose status then moves from 'C' to 'A'.
        String records = "fbd_company_manageprop: [{id: 21, status: 'C'}, {id: 22, status: 'C'}],"
            + "fbd_company_chg: [{id: 31, srcbillpk: '22', srcbilltype: 'fbd_company_manageprop'},"
            + "  {id: 32, srcbillpk: '21', srcbilltype: 'other'}]";
        OperationResult result = run(records, "unaudit", "fbd_company_manageprop", 21L, 22L);
        assertEquals(List.of(21L), result.getSuccessPkIds());
        assertEquals(List.of(22L), errorIds(result));
        assertEquals("A", Store.load("fbd_company_manageprop", 21L, null).getString("status"));
    }

    @Test
    void companyManagePropChangeNeedsACodeRuleOfTheChangeBill() {
        String prop = "fbd_company_manageprop: [{id: 21}],";
        // Change passes only with a code rule whose bizobject is fbd_company_chg; a rule on the
        // prop entity itself leaves 21 refused.
        assertTrue(run(prop + "bos_coderule: [{id: 41, bizobject: 'fbd_company_chg'}]", "change",
            "fbd_company_manageprop", 21L).isSuccess());
        assertEquals(List.of(21L), errorIds(run(prop + "bos_coderule: [{id: 41, bizobject: 'fbd_company_manageprop'}]",
            "change", "fbd_company_manageprop", 21L)));
    }

    @Test
    void defaultCompanySysViewIsNeitherDisabledNorDeleted() {
        String views = "fbd_companysysviewsch: [{id: 51, isdefault: true, enable: '1'}, {id: 52, enable: '1'}]";
        OperationResult disable = run(views, "disable", "fbd_companysysviewsch", 51L, 52L);
        assertEquals(List.of(52L), disable.getSuccessPkIds());
        assertEquals(List.of(51L), errorIds(disable));
        // No records are passed, so delete runs on the store as disable left it. Record 51 is
        // refused again and stays stored.
        OperationResult delete = run(null, "delete", "fbd_companysysviewsch", 51L, 52L);
        assertEquals(List.of(52L), delete.getSuccessPkIds());
        assertEquals(List.of(51L), errorIds(delete));
        assertTrue(Store.contains("fbd_companysysviewsch", 51L));
    }

    @Test
    void compareRuleSaveChecksTypesAndClashingEnabledRules() {
        String types = "entitytypesrc: {_entity: 'bos_entityobject', id: 'pay', name: 'P'},"
            + " entitytypetar: {_entity: 'bos_entityobject', id: 'rec', name: 'R'}";
        OperationResult result = run("bos_org: [{id: 100, name: 'HQ'}, {id: 101, name: 'East'}], fbd_comparerule: ["
            + "{id: 61, number: 'CR1', enable: '1', forentireorg: true, " + types + "},"
            + "{id: 62, number: 'CR2', enable: '0', forentireorg: true, " + types + "},"
            + "{id: 63, number: 'CR3', enable: '1', " + types + ", entryentityorg: [{orgconfig: {_entity: 'bos_org', id: 100}}]},"
            + "{id: 64, number: 'CR4', enable: '0', " + types + ", entryentityorg: [{orgconfig: {_entity: 'bos_org', id: 101}},"
            + "  {orgconfig: {_entity: 'bos_org', id: 100}}]},"
            + "{id: 65, entitytypesrc: {_entity: 'bos_entityobject', id: 'pay'}, entitytypetar: {_entity: 'bos_entityobject', id: 'pay'}},"
            + "{id: 66, entitytypesrc: {_entity: 'bos_entityobject', id: 'pay'}}]", "save", "fbd_comparerule",
            61L, 62L, 63L, 64L, 65L, 66L);
        String outcome = outcome(result);
        // 61 and 63 are the enabled rules and save. 62 repeats the global scope of 61 under the
        // same P to R types, and 64 lists org 100, which 63 already covers; both are refused with
        // messages naming CR1 and CR3. 65 uses pay as both source and target, and 66 has no target
        // type.
        assertEquals(List.of(61L, 63L), result.getSuccessPkIds());
        assertEquals(List.of(62L, 64L, 65L, 66L), errorIds(result));
        assertTrue(outcome.contains("“P”, 目标单“R”的全局匹配规则存在, 编码为“CR1”"), outcome);
        assertTrue(outcome.contains("组织“HQ”的匹配规则存在，编码为“CR3”"), outcome);
    }

    @Test
    void currencyPairSaveRefusesTheSameOrSwappedPairUnderItsParent() {
        String cny = "{_entity: 'bd_currency', id: 1, number: 'CNY'}";
        String usd = "{_entity: 'bd_currency', id: 2, number: 'USD'}";
        OperationResult result = run("tbd_currencypair: ["
            + "{id: 71, pid: 7, number: 'USD/CNY', quotecurrency: " + usd + ", basiscurrency: " + cny + "},"
            + "{id: 72, pid: 7, quotecurrency: " + cny + ", basiscurrency: " + usd + "},"
            + "{id: 73, pid: 8, quotecurrency: " + usd + ", basiscurrency: " + cny + "}]",
            "save", "tbd_currencypair", 71L, 72L, 73L);
        // 72 swaps the quote and basis currencies of 71 under the same pid 7 and is refused. 73 is
        // the exact pair of 71 under pid 8 and passes, so the clash is looked for only under one
        // parent.
        assertEquals(List.of(71L, 73L), result.getSuccessPkIds());
        assertEquals(List.of(72L), errorIds(result));
    }

    @Test
    void dateAxisSaveKeepsPointsOfAReferencedAxisAndNeedsAPoint() {
        String axes = "tbd_dateaxis: [{id: 81, entrys: [{point: '1M'}, {point: '3M'}]}, {id: 82, entrys: [{point: ''}]}],";
        String yieldLine = "md_yieldline: [{id: 91, axis: {_entity: 'tbd_dateaxis', id: 81}}]";
        assertEquals("[81] 82:“轴点”分录不能为空。", outcome(run(axes + yieldLine, "save", "tbd_dateaxis", 81L, 82L)));
        // Each pair holds a referencing record snippet and the text its refusal must contain. The
        // cases are a yield line, a forex quote history, a forex quote together with a yield line
        // (both named), and an unrelated entity whose child row refers to the axis (a generic
        // message).
        String[][] refs = {{yieldLine, "收益率曲线”引用"}, {"md_forexquote_h: [{id: 92, axis: {_entity: 'tbd_dateaxis', id: 81}}]",
            "外汇报价”引用"}, {"md_forexquote: [{id: 92, axis: {_entity: 'tbd_dateaxis', id: 81}}]," + yieldLine, "“外汇报价”和“收益率曲线”"},
            {"other: [{id: 93, rows: [{axis: {_entity: 'tbd_dateaxis', id: 81}}]}]", "该日期轴已被引用"}};
        for (String[] ref : refs) {
            Scenario.load(JSON.parseObject("{records: {" + axes + ref[0] + "}}"));
            DynamicObject axis = Store.load("tbd_dateaxis", 81L, null);
            // Changes the second point of 81 from 3M to 6M and saves the edited object rather than
            // its id, so the save meets a changed point on a referenced axis.
            axis.getDynamicObjectCollection("entrys").get(1).set("point", "6M");
            String outcome = outcome(Operations.execute("save", "tbd_dateaxis", new Object[]{axis}, null));
            assertTrue(outcome.startsWith("[] 81:") && outcome.contains(ref[1]), outcome);
        }
    }

    @Test
    void dateAxisFillNeedsPeriodAndNumber() {
        OperationResult result = run("tbd_dateaxis: [{id: 81, period: 'M'}, {id: 82, num: 3}, {id: 83, period: 'M', num: 3}]",
            "fill", "tbd_dateaxis", 81L, 82L, 83L);
        assertEquals(List.of(83L), result.getSuccessPkIds());
        assertEquals(List.of(81L, 82L), errorIds(result));
    }
}
