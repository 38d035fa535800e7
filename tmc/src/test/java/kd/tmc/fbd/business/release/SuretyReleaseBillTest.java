/*
 * Runs the surety release bill's operations against a Store built inline. The data is surety bill
 * 11, letter of credit 501, arrival 701, releases 31 and 32, and revenue bill 41 tied to release
 * 32 by a botp_link row. Tests mutate single records with the store helper and then check how
 * submit, unsubmit, unaudit, audit and cancelrepay refuse or write back. revenueBills finds
 * whatever revenue bills release 32 has pushed.
 */
package kd.tmc.fbd.business.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Operations;
import host.Query;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/**
 * The operations of the surety release bill as the runner starts them. Surety bill 11 is ended by
 * two audited releases: 31 and the later revenue release 32, a repay that raised revenue bill 41.
 */
class SuretyReleaseBillTest {

    @BeforeEach
    void fillStore() {
        // The types block makes the listed fields dates, booleans or basedata references, so the
        // strings and ids in records load as those kinds. The amounts tie together. Surety bill 11
        // released 400 + 600 = 1000. Its totalamount of 15 is release 32's realrevenue. Arrival
        // 701's doneamount of 615 equals release 32's totalamount of 600 + 15.
        Scenario.load(JSON.parseObject("{types: {fbd_suretyreleasebill: {releasedate: 'date', isrevenue: 'boolean',"
            + "  suretybill: {kind: 'basedata', entity: 'fbd_suretybill'}},"
            + " fbd_surety_settleint: {bizdate: 'date', loanbill: {kind: 'basedata', entity: 'fbd_suretybill'}}},"
            + "records: {lc_lettercredit: [{id: 501, totalsuretymoney: 0}],"
            + "lc_arrival: [{id: 701, arrivalstatus: 'arrival_pay', doneamount: 615, todoamount: 0}],"
            + "fbd_suretybill: [{id: 11, billstatus: 'C', bizstatus: 'surety_end', amount: 1000, releaseamount: 1000,"
            + "  surplusamount: 0, totalamount: 15, lastreleasedate: '2026-06-30',"
            + "  entry: [{debttype: 'lc_lettercredit', debtbillid: 501, suretyamount: 0}]}],"
            + "fbd_suretyreleasebill: ["
            + "  {id: 31, billno: 'SR-1', billstatus: 'C', releasesource: 'surety', releasedate: '2026-03-01', amount: 400,"
            + "   suretybill: 11, entry: [{debttype: 'lc_lettercredit', debtbillid: 501, suretyamount: 1000}]},"
            + "  {id: 32, billno: 'SR-2', billstatus: 'C', releasesource: 'repay', releasedate: '2026-06-30', amount: 600,"
            + "   totalamount: 615, realrevenue: 15, isrevenue: true, repaybillid: 701, suretybill: 11,"
            + "   entry: [{debttype: 'lc_lettercredit', debtbillid: 501, suretyamount: 600}]}],"
            + "fbd_surety_settleint: [{id: 41, billstatus: 'C', datasource: 'settleint', sourcebillid: 32,"
            + "  loanbill: 11, bizdate: '2026-06-30'}],"
            + "botp_link: [{srcentity: 'fbd_suretyreleasebill', srcid: 32, tgtentity: 'fbd_surety_settleint', tgtid: 41}]}}"));
    }

    /**
     * Options come as key and value pairs. An odd count throws ArrayIndexOutOfBoundsException on
     * options[i + 1].
     */
    private static OperationResult run(String operation, long id, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return Operations.execute(operation, "fbd_suretyreleasebill", new Object[]{id}, option);
    }

    /**
     * Updates the stored record when there is one, or creates it, then sets the id and the given
     * field and value pairs. Fields not named keep their stored values.
     */
    private static void store(String entity, Object id, Object... fieldValues) {
        DynamicObject bill = Store.contains(entity, id) ? Store.load(entity, id, null) : Store.create(entity);
        bill.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            bill.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        Store.save(bill);
    }

    private static List<DynamicObject> revenueBills() {
        // Revenue bills are found by their source release, 32, not through the botp_link row.
        return Query.find("fbd_surety_settleint", new QFilter("sourcebillid", "=", 32L).toArray());
    }

    private static void assertAmount(long expected, DynamicObject bill, String field) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(bill.getBigDecimal(field)), field);
    }

    @Test
    void submitPushesRevenueBillAndUnsubmitDeletesIt() {
        // Removing revenue bill 41 and putting release 32 back to draft lets submit push a fresh
        // revenue bill. That bill's actual interest of 15 is the release's realrevenue.
        Store.delete("fbd_surety_settleint", 41L);
        store("fbd_suretyreleasebill", 32L, "billstatus", "A");
        assertTrue(run("submit", 32).isSuccess());
        DynamicObject revenue = revenueBills().get(0);
        assertEquals("settleint", revenue.getString("datasource"));
        assertEquals(11L, revenue.getDynamicObject("loanbill").getPkValue());
        assertAmount(15, revenue, "actualinstamt");

        assertTrue(run("unsubmit", 32).isSuccess());
        assertTrue(revenueBills().isEmpty());
    }

    @Test
    void unauditRefusesEarlierReleaseRepayAllLaterRevenueAndDownstreamPayBill() {
        // Release 31 is refused because release 32 follows it, and 32 is refused as a repay
        // release.
        assertFalse(run("unaudit", 31).isSuccess());
        assertFalse(run("unaudit", 32).isSuccess());
        // A revenue bill of the same surety bill dated after 41's 2026-06-30 still blocks the
        // unaudit even with ignorerepay, and bill 41 is kept.
        store("fbd_surety_settleint", 42L, "loanbill", 11L, "bizdate", "2026-07-31");
        assertFalse(run("unaudit", 32, "ignorerepay", "true").isSuccess());
        assertEquals(1, revenueBills().size());

        // Release 31 is linked to pay bill PB-1, and 32 is deleted so the later-release check no
        // longer applies. The refusal message names the pay bill.
        store("botp_link", 1L, "srcentity", "fbd_suretyreleasebill", "srcid", 31L, "tgtentity", "cas_paybill", "tgtid", 901L);
        store("cas_paybill", 901L, "billno", "PB-1");
        Store.delete("fbd_suretyreleasebill", 32L);
        OperationResult result = run("unaudit", 31);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("PB-1"));
    }

    @Test
    void unauditReversesTheWriteBackAndAuditRedoesIt() {
        // Reversing release 32 leaves the state after release 31 alone. The letter's total is back
        // to 600. Released is 1000 - 600 = 400, surplus is 600, revenue total is 0, and the last
        // release date is 31's.
        assertTrue(run("unaudit", 32, "ignorerepay", "true").isSuccess());
        assertTrue(revenueBills().isEmpty());
        assertAmount(600, Store.load("lc_lettercredit", 501L, null), "totalsuretymoney");
        DynamicObject surety = Store.load("fbd_suretybill", 11L, null);
        assertEquals("surety_part", surety.getString("bizstatus"));
        assertEquals("2026-03-01", String.format("%tF", surety.getDate("lastreleasedate")));
        assertAmount(400, surety, "releaseamount");
        assertAmount(600, surety, "surplusamount");
        assertAmount(0, surety, "totalamount");
        assertAmount(600, surety.getDynamicObjectCollection("entry").get(0), "suretyamount");

        // With the letter closed and the entry marked as repaying the debt, the release and its
        // pushed revenue bill are both submitted. Auditing the release then audits the revenue
        // bill, settles the entry, clears the letter's total and ends the surety bill at 1000
        // released and 15 revenue.
        store("lc_lettercredit", 501L, "creditstatus", "closed");
        DynamicObject release = Store.load("fbd_suretyreleasebill", 32L, null);
        release.getDynamicObjectCollection("entry").get(0).set("repaydebt", true);
        Store.save(release);
        assertTrue(run("submit", 32).isSuccess());
        Operations.execute("submit", "fbd_surety_settleint", revenueBills().toArray(), null);
        assertTrue(run("audit", 32).isSuccess());
        assertEquals("C", revenueBills().get(0).getString("billstatus"));
        assertEquals("settled", Store.load("fbd_suretyreleasebill", 32L, null)
            .getDynamicObjectCollection("entry").get(0).getString("suretystatus"));
        assertAmount(0, Store.load("lc_lettercredit", 501L, null), "totalsuretymoney");
        surety = Store.load("fbd_suretybill", 11L, null);
        assertEquals("surety_end", surety.getString("bizstatus"));
        assertAmount(1000, surety, "releaseamount");
        assertAmount(15, surety, "totalamount");
    }

    @Test
    void cancelRepayUnauditsDeletesAndWritesArrivalBack() {
        // A later revenue bill refuses the unaudit: the cancel fails, keeps the release and writes nothing back.
        store("fbd_surety_settleint", 42L, "loanbill", 11L, "bizdate", "2026-07-31");
        assertFalse(run("cancelrepay", 32, "debitType", "lc_arrival").isSuccess());
        assertEquals("C", Store.load("fbd_suretyreleasebill", 32L, null).getString("billstatus"));
        assertAmount(0, Store.load("lc_arrival", 701L, null), "todoamount");
        Store.delete("fbd_surety_settleint", 42L);

        // Once the later revenue bill is gone, cancelrepay deletes release 32 and its revenue
        // bill. The arrival returns to arrival_confirm with its 615 to do again.
        assertTrue(run("cancelrepay", 32, "debitType", "lc_arrival").isSuccess());
        assertNull(Store.load("fbd_suretyreleasebill", 32L, null));
        assertTrue(revenueBills().isEmpty());
        DynamicObject arrival = Store.load("lc_arrival", 701L, null);
        assertEquals("arrival_confirm", arrival.getString("arrivalstatus"));
        assertAmount(615, arrival, "todoamount");
    }
}
