/*
 * Drives the surety bill's save, submit, audit, unaudit, delete, push, revenue-plan and repay
 * operations through the host's Operations runner, then reads the bill and its linked credit
 * limits, letters of credit and arrivals back from the Store to check what each operation wrote.
 * Before each test the Store is loaded from the surety.json resource. Every call goes through the
 * shared run helpers against fbd_suretybill. Amounts are compared with assertAmount. The upgrade
 * test instead calls SuretyBillUpgradeService directly and reads its entry table with a plain SQL
 * query.
 */
package kd.tmc.fbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Operations;
import host.Scenario;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbd.business.oppservice.surety.SuretyBillUpgradeService;
import kd.tmc.fbd.common.resource.FbdCommonResourceEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;

/** The surety bill's operations, run by the host as the platform runs them. */
class SuretyBillOperationsTest {

    /**
     * Runs before every test, so each test starts from the records in surety.json. The resource
     * must be on the test classpath, or getResourceAsStream returns null and the read fails.
     */
    @BeforeEach
    void fillStore() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/surety.json")) {
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Uses a fresh default OperateOption. The ids may be primary keys or loaded DynamicObjects, as
     * savingAnUnlinkedDebtClearsItsFlagAndMovesTheLedger passes an edited bill.
     */
    private static OperationResult run(String operation, Object... ids) {
        return run(operation, OperateOption.create(), ids);
    }

    private static OperationResult run(String operation, OperateOption option, Object... ids) {
        return Operations.execute(operation, "fbd_suretybill", ids, option);
    }

    /**
     * Passing null as the third argument is how every test here loads a whole record.
     */
    private static DynamicObject stored(String entity, long id) {
        return Store.load(entity, id, null);
    }

    /** The surety total kept on a letter of credit. */
    private static BigDecimal ledger(long letterOfCredit) {
        return stored("lc_lettercredit", letterOfCredit).getBigDecimal("totalsuretymoney");
    }

    /**
     * The rows are ordered by fentryid, so successive next() calls walk the entries in the order
     * they were stored.
     */
    private static DataSet entriesOf(long fid) {
        return DB.queryDataSet("test", DBRouteConst.TMC, "select * from t_fbd_suretybill_e where fid = ? order by fentryid",
            new Object[]{fid});
    }

    /**
     * compareTo ignores scale, so an expected "4.50" matches a stored 4.5. The supplier puts the
     * actual value in the failure message.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), actual::toString);
    }

    @Test
    void saveWritesBackFlagsLedgerAndPlanAndRefusesTheRuleBreaker() {
        OperationResult result = run("save", 11L, 12L, 13L);
        assertEquals(List.of(11L, 13L), result.getSuccessPkIds());
        // Bill 12: no fixed rate, and 140 USD (1000 CNY) over its surplus of 100.
        assertEquals(2, result.getAllErrorInfo().size());
        assertTrue(stored("cfm_creditlimit", 501).getBoolean("issurety"));
        assertTrue(stored("lc_lettercredit", 601).getBoolean("issurety"));
        // Each letter of credit's total reflects only the bills that saved successfully, because
        // bill 12 was refused.
        assertAmount("70", ledger(601));
        assertAmount("200", ledger(602));
        DynamicObject bill = stored("fbd_suretybill", 11);
        // 1000 at 1.8% on Actual/360, cut at each month end: 16, 28, 31 and 15 days.
        assertEquals(4, bill.getDynamicObjectCollection("revenue_entry").size());
        // 1000 × 1.8% × 90/360 = 4.50, where 90 is 16 + 28 + 31 + 15 days.
        assertAmount("4.50", bill.getBigDecimal("prefutureamt"));
    }

    @Test
    void savingAnUnlinkedDebtClearsItsFlagAndMovesTheLedger() {
        run("save", 11L);
        DynamicObject bill = stored("fbd_suretybill", 11);
        // Moves the first entry's debt from letter 601 to 602 on the in-memory bill, then saves
        // that object rather than an id.
        bill.getDynamicObjectCollection("entry").get(0).set("debtbillid", 602L);
        assertTrue(run("save", bill).isSuccess());
        assertFalse(stored("lc_lettercredit", 601).getBoolean("issurety"));
        assertAmount("0", ledger(601));
        // Letter 602 gains the 70 that 601 loses: 200 + 70 = 270.
        assertAmount("270", ledger(602));
    }

    @Test
    void submitAddsTheLinkAndAccountRulesAndKeepsTheInitialAmount() {
        run("save", 11L);
        OperationResult result = run("submit", 11L, 12L);
        assertEquals(List.of(11L), result.getSuccessPkIds());
        // The save rules twice, two open credit limits, the same settle and finance account.
        assertEquals(4, result.getAllErrorInfo().size());
        // Submitting after the bill has already been saved leaves initamount at the bill's 1000.
        assertAmount("1000", stored("fbd_suretybill", 11).getBigDecimal("initamount"));
    }

    @Test
    void auditAndUnauditMoveTheBusinessStatusUnlessSomethingFollows() {
        // Submit is run without a prior save.
        run("submit", 11L);
        assertTrue(run("audit", 11L).isSuccess());
        assertEquals("surety_done", stored("fbd_suretybill", 11).getString("bizstatus"));
        // The linked letter of credit is revoked.
        assertFalse(run("unaudit", 11L).isSuccess());
        // Marking the letter of credit done and storing it lifts the unaudit refusal, and the
        // business status falls back to surety_ing.
        DynamicObject credit = stored("lc_lettercredit", 601);
        credit.set("creditstatus", "done");
        Store.save(credit);
        assertTrue(run("unaudit", 11L).isSuccess());
        assertEquals("surety_ing", stored("fbd_suretybill", 11).getString("bizstatus"));
    }

    @Test
    void deleteClearsTheFlagsAndTheLedgerOfItsLinks() {
        run("save", 11L, 13L);
        // Both bills were saved, so both links were flagged. Deleting 13 clears only its own
        // credit limit and letter, while bill 11's 70 stays on 601.
        assertTrue(run("delete", 13L).isSuccess());
        assertFalse(stored("cfm_creditlimit", 502).getBoolean("issurety"));
        assertFalse(stored("lc_lettercredit", 602).getBoolean("issurety"));
        assertAmount("0", ledger(602));
        assertAmount("70", ledger(601));
    }

    @Test
    void pushToPayBillTakesOnlyAuditedBills() {
        run("submit", 11L);
        run("audit", 11L);
        // Bill 12 was never audited, so only 11 is pushed. The result message is the resource
        // string of the write-back service.
        OperationResult result = run("pushpaybill", 11L, 12L);
        assertEquals(List.of(11L), result.getSuccessPkIds());
        assertEquals(FbdCommonResourceEnum.Surety2PayBillWriteBackService_0.loadKDString(), result.getMessage());
    }

    @Test
    void revenuePlanFollowsTheStoredRate() {
        DynamicObject bill = stored("fbd_suretybill", 11);
        // Doubling the rate doubles the plan: 1000 × 3.6% × 90/360 = 9.00.
        bill.set("interestrate", new BigDecimal("3.6"));
        Store.save(bill);
        assertTrue(run("revenueplan", 11L).isSuccess());
        assertAmount("9.00", stored("fbd_suretybill", 11).getBigDecimal("prefutureamt"));
    }

    @Test
    void savePlansTheBillAsEdited() {
        DynamicObject bill = stored("fbd_suretybill", 11);
        // The amount is changed only on the loaded object and is never stored. Save therefore
        // plans from the object it receives.
        bill.set("amount", new BigDecimal("2000"));
        assertTrue(run("save", bill).isSuccess());
        // 2000 at 1.8% on Actual/360 over 90 days.
        assertAmount("9.00", stored("fbd_suretybill", 11).getBigDecimal("prefutureamt"));
    }

    @Test
    void floatingBillIsPlannedAtItsReferenceRate() {
        DynamicObject bill = stored("fbd_suretybill", 11);
        bill.set("interesttype", "float");
        bill.set("interestrate", null);
        bill.set("referencerate", stored("tbd_referrate", 71));
        Store.save(bill);
        assertTrue(run("revenueplan", 11L).isSuccess());
        // The reference rate of 3.6 dated 2026-01-01 plans as a fixed 3.6 does (revenuePlanFollowsTheStoredRate).
        assertAmount("9.00", stored("fbd_suretybill", 11).getBigDecimal("prefutureamt"));
    }

    @Test
    void repayReleasesTheSuretyAndPaysTheArrival() {
        run("submit", 11L);
        run("audit", 11L);
        OperateOption option = OperateOption.create();
        // returnDataMap is a JSON map keyed by surety bill id, here '11', carrying the repay date
        // and amount. debitId and debitType name arrival 901.
        option.setVariableValue("returnDataMap",
            "{srcEntity: 'lc_arrival', valueMap: {'11': {repaydate: '2026-03-01', repayamount: 300.00}}}");
        option.setVariableValue("debitId", "901");
        option.setVariableValue("debitType", "lc_arrival");
        assertTrue(run("repay", option, 11L).isSuccess());
        DynamicObject release = Store.loadAll("fbd_suretyreleasebill").get(0);
        assertEquals("C", release.getString("billstatus"));
        assertEquals("inadvance", release.getString("releasetype"));
        assertAmount("300", release.getBigDecimal("amount"));
        DynamicObject arrival = stored("lc_arrival", 901);
        assertAmount("0", arrival.getBigDecimal("todoamount"));
        assertEquals("arrival_pay", arrival.getString("arrivalstatus"));
    }

    @Test
    void upgradeFillsAppendAmountsAndReleaseBizNumbers() {
        // The version, module and script arguments are passed as shown, and the service reads the
        // tables directly.
        UpgradeResult result = new SuretyBillUpgradeService().beforeExecuteSqlWithResult("1", "1", "tmc", "x.sql");
        assertTrue(result.isSuccess());
        // Each entry row of append bill 21 gets its own amount: 100 and 40 at the rate of 0.14.
        DataSet appended = entriesOf(21);
        assertAmount("14", appended.next().getBigDecimal("fappendamt"));
        assertAmount("5.6", appended.next().getBigDecimal("fappendamt"));
        // Release bill 31's first entry takes the linked letter of credit's bill number as its
        // business number.
        assertEquals("LC-601", entriesOf(31).next().getString("fbizno"));
    }
}
