/*
 * Checks the fee bill's save, submit, audit, unaudit, settle and unsettle, and the batch input's
 * save, against a store filled from feedetail.json before each test. Each test runs operations
 * through the host by entity and pk, then reads the outcome back from the operation result, Store,
 * QueryServiceHelper or the BOTP tracker. The pks used here (fee bills 11–17, batch inputs 21–26,
 * source 401, forfaiting bill 501) refer to records loaded from that file.
 */
package kd.tmc.cfm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Operations;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** The fee bill's and the fee batch input's operations, run by the host. */
class FeeDetailOperationsTest {

    @BeforeEach
    void fillStore() throws IOException {
        // A missing resource gives a null stream, and readAllBytes then fails with
        // NullPointerException before any test body runs.
        try (InputStream in = getClass().getResourceAsStream("/feedetail.json")) {
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static OperationResult run(String operation, String entity, Object... ids) {
        // Passes no operate option (null), and the varargs pks reach the host as one Object[].
        return Operations.execute(operation, entity, ids, null);
    }

    private static DynamicObject fee(long id) {
        return Store.load("cfm_feebill", id, null);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares with compareTo, so scale is ignored: 333.3 and 333.30 both pass, where
        // BigDecimal.equals would fail on the scale difference.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), actual::toString);
    }

    @Test
    void saveFillsEveryRowAndRefusesRatiosOver100OrUnknownSources() {
        // Bill 12 is refused with two error entries while bill 11 still saves, so one bill's
        // errors do not block another bill in the same call.
        OperationResult result = run("save", "cfm_feebill", 11L, 12L);
        assertEquals(List.of(11L), result.getSuccessPkIds());
        assertEquals(2, result.getAllErrorInfo().size());
        // The first row has its source already; the later rows are still filled.
        DynamicObject arrival = fee(11).getDynamicObjectCollection("entry").get(1);
        assertAmount("333.30", arrival.getBigDecimal("feedetailamt"));
        assertEquals(401L, arrival.getLong("srcbillid"));
        assertEquals("LC-01", arrival.getString("creditno"));
        assertAmount("26.67", fee(11).getDynamicObjectCollection("entry").get(2).getBigDecimal("feeratio"));
    }

    @Test
    void saveChecksAndFillsTheRowsAfterOneWithNoKnownProductType() {
        // Bill 16 is refused with a message naming ARR-99, while bill 17's third row (index 2)
        // still gets amount 50 and source 401.
        OperationResult result = run("save", "cfm_feebill", 16L, 17L);
        assertEquals(List.of(17L), result.getSuccessPkIds());
        assertTrue(result.getMessage().contains("ARR-99"));
        DynamicObject arrival = fee(17).getDynamicObjectCollection("entry").get(2);
        assertAmount("50", arrival.getBigDecimal("feedetailamt"));
        assertEquals(401L, arrival.getLong("srcbillid"));
    }

    @Test
    void submitAndAuditAreRefusedWhileAShareBillIsLive() {
        OperationResult submit = run("submit", "cfm_feebill", 11L, 12L);
        assertEquals(List.of(11L), submit.getSuccessPkIds());
        assertTrue(submit.getMessage().contains("SH-01"));
        DynamicObject shared = fee(12);
        // Submit refused bill 12, so status B is written straight to the store; audit then meets
        // the same share-bill check and is refused naming SH-01.
        shared.set("billstatus", "B");
        Store.save(shared);
        OperationResult audit = run("audit", "cfm_feebill", 12L);
        assertFalse(audit.isSuccess());
        assertTrue(audit.getMessage().contains("SH-01"));
        // A row whose product type is no known one is passed over; the loan row still blocks.
        assertTrue(run("submit", "cfm_feebill", 15L).getMessage().contains("SH-01"));
        assertTrue(run("audit", "cfm_feebill", 15L).getMessage().contains("SH-01"));
    }

    @Test
    void auditAddsTheFeeToTheForfaitingBillAndUnauditTakesItOff() {
        run("save", "cfm_feebill", 11L);
        run("submit", "cfm_feebill", 11L);
        assertTrue(run("audit", "cfm_feebill", 11L).isSuccess());
        assertAmount("0", fee(11).getBigDecimal("enpayamt"));
        DynamicObject forfait = Store.load("lc_forfaiting", 501L, null);
        // Worked numbers: audit raises totalfeeamount to 366.70 and unaudit brings it back to 100,
        // so this bill's fee counts for 266.70 on forfaiting bill 501.
        assertAmount("366.70", forfait.getBigDecimal("totalfeeamount"));
        assertAmount("984633.30", forfait.getBigDecimal("recnetamount"));
        assertTrue(run("unaudit", "cfm_feebill", 11L).isSuccess());
        assertAmount("100", Store.load("lc_forfaiting", 501L, null).getBigDecimal("totalfeeamount"));
    }

    @Test
    void settlePushesPayOrReceiptBillsAndUnsettleDeletesTheSavedOnes() {
        run("save", "cfm_feebill", 11L);
        run("submit", "cfm_feebill", 11L);
        run("audit", "cfm_feebill", 11L);
        OperationResult settle = run("settle", "cfm_feebill", 11L, 13L, 14L);
        // Bill 14 is refused while 11 and 13 settle: 11 pushes a pay bill and 13 a receipt bill.
        assertEquals(List.of(11L, 13L), settle.getSuccessPkIds());
        Map<String, HashSet<Long>> pay = BFTrackerServiceHelper.findTargetBills("cfm_feebill", new Long[]{11L});
        Map<String, HashSet<Long>> rec = BFTrackerServiceHelper.findTargetBills("cfm_feebill", new Long[]{13L});
        assertEquals(1, pay.get("cas_paybill").size());
        DynamicObject recBill = Store.load("cas_recbill", rec.get("cas_recbill").iterator().next(), null);
        // Marking the receipt bill C (audited) means unsettle leaves it in place. The saved pay
        // bill is deleted, the receipt bill stays, and unsettle still reports success.
        recBill.set("billstatus", "C");
        Store.save(recBill);

        assertTrue(run("unsettle", "cfm_feebill", 11L, 13L).isSuccess());
        assertTrue(Store.records("cas_paybill").isEmpty());
        assertEquals(1, Store.records("cas_recbill").size());
    }

    @Test
    void settleMarksTheBillSettledSoThatItSettlesOnceUntilUnsettled() {
        assertTrue(run("settle", "cfm_feebill", 13L).isSuccess());
        assertTrue(fee(13).getBoolean("issettle"));
        // A second settle of an already settled bill is refused and pushes no second receipt bill,
        // so the store still holds one.
        assertFalse(run("settle", "cfm_feebill", 13L).isSuccess());
        assertEquals(1, Store.records("cas_recbill").size());
        assertTrue(run("unsettle", "cfm_feebill", 13L).isSuccess());
        assertFalse(fee(13).getBoolean("issettle"));
    }

    @Test
    void batchInputMakesAuditedSettledFeeBills() {
        // Inputs 21 and 25 make fee bills: B-01's two are audited (status C), and B-05's one is
        // audited but left unsettled. Together they push one pay bill and one receipt bill.
        assertTrue(run("save", "cfm_feebatchinput", 21L, 25L).isSuccess());
        QFilter batch = new QFilter("batchno", "=", "B-01");
        assertEquals(2, QueryServiceHelper.query("cfm_feebill", "id", new QFilter[]{batch.and("billstatus", "=", "C")}).size());
        // B-05 has no autosettle: its bill is audited and left unsettled.
        DynamicObject unsettled = QueryServiceHelper.query("cfm_feebill", "billstatus,issettle", new QFilter("batchno", "=", "B-05").toArray()).get(0);
        assertEquals("C", unsettled.getString("billstatus"));
        assertFalse(unsettled.getBoolean("issettle"));
        assertEquals(1, Store.records("cas_paybill").size());
        assertEquals(1, Store.records("cas_recbill").size());
        assertFalse(run("save", "cfm_feebatchinput", 21L).isSuccess());
    }

    @Test
    void batchInputChecksShareTypesOnlyAgainstSharingFeeBills() {
        assertTrue(run("save", "cfm_feebatchinput", 22L).isSuccess());
        assertEquals(2, QueryServiceHelper.query("cfm_feebill", "id", new QFilter("batchno", "=", "B-02").toArray()).size());
        // Both rows on FEE-11 are added to it.
        DynamicObject appended = fee(11);
        // FEE-11 starts with three rows (see the next test), so five means both batch rows were
        // appended; its enpayamt goes from 0 to -150.
        assertEquals(5, appended.getDynamicObjectCollection("entry").size());
        assertAmount("-150", appended.getBigDecimal("enpayamt"));
        OperationResult mismatch = run("save", "cfm_feebatchinput", 23L);
        assertFalse(mismatch.isSuccess());
        assertTrue(mismatch.getMessage().contains("LOAN-02"));
    }

    @Test
    void batchInputWhoseSettleFailsIsDeletedAgain() {
        // When settle fails, the batch's new B-04 bills are deleted, and FEE-11's appended rows
        // and enpayamt go back to three rows and 0.
        OperationResult result = run("save", "cfm_feebatchinput", 24L);
        assertFalse(result.isSuccess());
        assertTrue(QueryServiceHelper.query("cfm_feebill", "id", new QFilter("batchno", "=", "B-04").toArray()).isEmpty());
        // FEE-11, which the batch updated, is as it was.
        assertEquals(3, fee(11).getDynamicObjectCollection("entry").size());
        assertAmount("0", fee(11).getBigDecimal("enpayamt"));
    }

    @Test
    void batchInputLooksUpEachSharingRowInItsOwnShareBills() {
        OperationResult result = run("save", "cfm_feebatchinput", 26L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("LOAN-05"));
    }
}
