/*
 * Runs the surety append bill's operations against surety bill 11 (amount and surplus 1000),
 * letter of credit 601 holding 1000, and credit use 701 with 500 in use. Two append bills are set
 * up: 21 submitted and 22 draft. Tests reshape records with edit, run save, submit, audit, unaudit
 * or push, and read amounts back from the Store. ENTRY is an open entry row that each caller
 * finishes with its own amounts and a closing brace.
 */
package kd.tmc.fbd.business.suretyappend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Metadata;
import host.Operations;
import host.Query;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** The surety append bill's operations as the runner starts them. */
class SuretyAppendBillTest {

    /**
     * The row is left open. Callers append appendamt or releasecreditamt and the closing "}".
     */
    private static final String ENTRY = "{debttype: 'lc_lettercredit', debtbillid: 601, debtbillno: 'LC-601',"
        + " debtamt: 5000, suretystatus: 'guaranting', credit: {_entity: 'cfm_creditlimit', id: 501}, ";

    @BeforeEach
    void fillStore() {
        // Bill 21 appends 200 with one row of 200 that releases 100 of credit. Bill 22 appends 100
        // over a row of 150 and a row that only releases 600.
        Scenario.load(JSON.parseObject("{types: {fbd_surety_append: {appendintdate: 'date', intdate: 'date',"
            + "  expiredate: 'date', appendflag: 'boolean', suretybill: {kind: 'basedata', entity: 'fbd_suretybill'}},"
            + " fbd_suretybill: {endinstdate: 'date'}},"
            + "records: {cfm_credituse: [{id: 701, billstatus: 'C', creditlimit: {_entity: 'cfm_creditlimit', id: 501},"
            + "  sourcebillno: 'LC-601', realamt: 500}],"
            + "lc_lettercredit: [{id: 601, billno: 'LC-601', totalsuretymoney: 1000}],"
            + "fbd_suretybill: [{id: 11, billstatus: 'C', amount: 1000, appendedamt: 0, surplusamount: 1000,"
            + "  revenueway: 'norevenue', entry: [{debttype: 'lc_lettercredit', debtbillid: 601, debtbillno: 'LC-601',"
            + "  debtamt: 5000, suretyamount: 1000}]}],"
            + "fbd_surety_append: ["
            + "  {id: 21, billstatus: 'B', suretybill: 11, intdate: '2026-01-15', appendintdate: '2026-03-01',"
            + "   appendamount: 200, entry: [" + ENTRY + "appendamt: 200, releasecreditamt: 100}]},"
            + "  {id: 22, billstatus: 'A', suretybill: 11, intdate: '2026-01-15', appendintdate: '2026-03-01',"
            + "   appendamount: 100, entry: [" + ENTRY + "appendamt: 150}, " + ENTRY + "releasecreditamt: 600}]}]}}"));
    }

    private static OperationResult run(String operation, Object... ids) {
        return Operations.execute(operation, "fbd_surety_append", ids, OperateOption.create());
    }

    /** Stores the given fields on the stored record. */
    private static void edit(String entity, String fields) {
        Store.save(Scenario.record(Metadata.type(entity), JSON.parseObject(fields)));
    }

    private static BigDecimal amount(String entity, long id, String field) {
        return Store.load(entity, id, null).getBigDecimal(field);
    }

    private static void assertAmount(int expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), actual::toString);
    }

    @Test
    void saveRefusesAnEntryTotalAboveTheAppendAmountUnlessFlagged() {
        // Bill 22's rows total 150, above its append amount of 100, so only 21 saves. Setting
        // appendflag lets 22 save.
        assertEquals(List.of(21L), run("save", 21L, 22L).getSuccessPkIds());
        edit("fbd_surety_append", "{id: 22, appendflag: true}");
        assertTrue(run("save", 22L).isSuccess());
    }

    @Test
    void submitReportsBlankRowsAndTheTotalThenTheReleaseAboveTheCreditUse() {
        OperationResult result = run("submit", 22L);
        // Row 2 has no append amount; 150 is over 100.
        assertEquals(2, result.getAllErrorInfo().size());
        // The message names row 2.
        assertTrue(result.getMessage().contains("2"));
        // With the rows' total checks skipped, the 600 released is over the 500 in use.
        edit("fbd_surety_append", "{id: 22, appendamount: 900, entry: [" + ENTRY + "appendamt: 150}, "
            + ENTRY + "appendamt: 10, releasecreditamt: 600}]}");
        assertFalse(run("submit", 22L).isSuccess());
        // An empty entry and an append interest date before the interest date of 2026-01-15 still
        // fail the submit.
        edit("fbd_surety_append", "{id: 22, entry: [], appendintdate: '2026-01-01'}");
        assertFalse(run("submit", 22L).isSuccess());
    }

    @Test
    void auditRaisesTheSuretyAndReturnsCreditAndUnauditTakesItBack() {
        // Two append bills of one surety bill audited together both count.
        edit("fbd_surety_append", "{id: 22, billstatus: 'B', entry: [" + ENTRY + "appendamt: 100}]}");
        // Surplus, letter total and entry surety all go to 1000 + 200 + 100 = 1300. Credit use 701
        // falls by 21's released 100, from 500 to 400, and the credit return records bill 21 as
        // its source.
        assertTrue(run("audit", 21L, 22L).isSuccess());
        assertAmount(1300, amount("fbd_suretybill", 11, "surplusamount"));
        assertAmount(1300, amount("lc_lettercredit", 601, "totalsuretymoney"));
        assertAmount(1300, Store.load("fbd_suretybill", 11, null).getDynamicObjectCollection("entry").get(0)
            .getBigDecimal("suretyamount"));
        assertAmount(400, amount("cfm_credituse", 701, "realamt"));
        DynamicObject creditReturn = Query.find("cfm_creditreturn", null).get(0);
        assertEquals(21L, creditReturn.getLong("srcbillid"));

        // Unauditing both bills restores every amount, removes the credit return and leaves bill
        // 22's amount at the surety bill's 1000.
        assertTrue(run("unaudit", 21L, 22L).isSuccess());
        assertAmount(1000, amount("fbd_suretybill", 11, "amount"));
        assertAmount(0, amount("fbd_suretybill", 11, "appendedamt"));
        assertAmount(1000, amount("lc_lettercredit", 601, "totalsuretymoney"));
        assertAmount(500, amount("cfm_credituse", 701, "realamt"));
        assertTrue(Query.find("cfm_creditreturn", null).isEmpty());
        assertAmount(1000, amount("fbd_surety_append", 22, "amount"));
    }

    @Test
    void auditAndUnauditReturnTheCreditOfAPayableBillAndAGuaranteeDebt() {
        StringBuilder rows = new StringBuilder();
        // Builds one row per debt from ENTRY by swapping in the debt type, bill number and id.
        // Each debt's credit use id is 7 followed by the debt id, so 7602 and 7603.
        for (String[] debt : new String[][]{{"cdm_payablebill", "602", "PB-602"}, {"gm_letterofguarantee", "603", "LG-603"}}) {
            edit(debt[0], "{id: " + debt[1] + ", billno: '" + debt[2] + "', totalsuretymoney: 0}");
            edit("cfm_credituse", "{id: 7" + debt[1] + ", billstatus: 'C', sourcebillno: '" + debt[2] + "', realamt: 300}");
            rows.append(rows.length() == 0 ? "" : ",").append(ENTRY.replace("lc_lettercredit", debt[0])
                .replace("LC-601", debt[2]).replace("601", debt[1])).append("appendamt: 50, releasecreditamt: 100}");
        }
        edit("fbd_surety_append", "{id: 22, billstatus: 'B', entry: [" + rows + "]}");
        // Each row releases 100, so each credit use goes from 300 to 200 on audit and back to 300
        // on unaudit.
        assertTrue(run("audit", 22L).isSuccess());
        assertAmount(200, amount("cfm_credituse", 7602, "realamt"));
        assertAmount(200, amount("cfm_credituse", 7603, "realamt"));
        assertTrue(run("unaudit", 22L).isSuccess());
        assertAmount(300, amount("cfm_credituse", 7602, "realamt"));
        assertAmount(300, amount("cfm_credituse", 7603, "realamt"));
    }

    @Test
    void auditRefusesADateBeforeTheLastInterestDateAndUnauditADownstreamBill() {
        // Each bill of the batch is checked, not only the first that fails.
        edit("fbd_suretybill", "{id: 11, endinstdate: '2026-04-01'}");
        edit("fbd_surety_append", "{id: 22, billstatus: 'B'}");
        assertTrue(run("audit", 21L, 22L).getSuccessPkIds().isEmpty());

        // Links audited bill 21 to pay bill 901, which blocks its unaudit.
        edit("cas_paybill", "{id: 901}");
        edit("botp_link", "{id: 1, srcentity: 'fbd_surety_append', srcid: 21, tgtentity: 'cas_paybill', tgtid: 901}");
        edit("fbd_surety_append", "{id: 21, billstatus: 'C'}");
        assertFalse(run("unaudit", 21L).isSuccess());
    }

    @Test
    void pushToPayBillRefusesAnUnauditedBill() {
        // Bill 21 is only submitted, not audited.
        assertFalse(run("pushpaybill", 21L).isSuccess());
    }
}
