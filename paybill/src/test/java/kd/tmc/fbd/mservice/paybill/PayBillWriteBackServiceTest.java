/*
 * Runs operations on cas_paybill records through Operations.execute and checks what write-back
 * does to the source surety, append and release bills. The inline scenario gives surety bill 11 an
 * initial amount of 1000, paid by bills 901 (600) and 902 (300). Append 21 (200) is paid by 903,
 * and release 31 (300) by 904. The set helper loads a record, changes one field and saves it
 * before the operation runs, so each test can turn one rule on. assertRefused always runs save and
 * compares the result message with the resource text.
 */
package kd.tmc.fbd.mservice.paybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Operations;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbd.common.resource.FbdCommonResourceEnum;

/** The write-back services as the pay-bill application runs them: an operation on cas_paybill. */
class PayBillWriteBackServiceTest {

    @BeforeEach
    void fillStore() {
        // Pay bills 901 and 902 together come to 900, which stays within surety bill 11's 1000.
        Scenario.load(JSON.parseObject("{records: {"
            + "fbd_suretybill: [{id: 11, billstatus: 'C', bizstatus: 'surety_done', initamount: 1000,"
            + "  currency: {_entity: 'bd_currency', id: 1}, settleaccount: {_entity: 'bd_accountbanks', id: 5}}],"
            + "fbd_surety_append: [{id: 21, billstatus: 'C', appendamount: 200, currency: {_entity: 'bd_currency', id: 1},"
            + "  suretybill: {_entity: 'fbd_suretybill', id: 11}}],"
            + "fbd_suretyreleasebill: [{id: 31, billstatus: 'C', releasesource: 'repay', totalamount: 300,"
            + "  currency: {_entity: 'bd_currency', id: 1}, suretybill: {_entity: 'fbd_suretybill', id: 11}}],"
            + "cas_paybill: ["
            + "  {id: 901, sourcebilltype: 'fbd_suretybill', sourcebillid: 11, currency: 1, actpayamt: 600},"
            + "  {id: 902, sourcebilltype: 'fbd_suretybill', sourcebillid: 11, currency: 1, actpayamt: 300},"
            + "  {id: 903, sourcebilltype: 'fbd_surety_append', sourcebillid: 21, currency: 1, actpayamt: 200},"
            + "  {id: 904, sourcebilltype: 'fbd_suretyreleasebill', sourcebillid: 31, currency: 1, actpayamt: 300}]}}"));
    }

    private static OperationResult run(String operation, long payBillId) {
        return Operations.execute(operation, "cas_paybill", new Object[]{payBillId}, null);
    }

    private static DynamicObject stored(String entity, long id) {
        return Store.load(entity, id, null);
    }

    /**
     * Loads, changes and saves the record, so the next operation reads the changed value from the
     * store.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject bill = stored(entity, id);
        bill.set(field, value);
        Store.save(bill);
    }

    /**
     * The message must equal the resource's loaded text exactly.
     */
    private static void assertRefused(long payBillId, FbdCommonResourceEnum message) {
        OperationResult result = run("save", payBillId);
        assertFalse(result.isSuccess());
        assertEquals(message.loadKDString(), result.getMessage());
    }

    @Test
    void suretyBillIsLinkedOnSaveAndUnlinkedOnDelete() {
        // After save on 901 and submit on 902, the surety bill is expected to link 902, and
        // lockpayamt to be 600 + 300 = 900.
        assertTrue(run("save", 901).isSuccess());
        assertTrue(run("submit", 902).isSuccess());
        DynamicObject surety = stored("fbd_suretybill", 11);
        assertEquals(902L, surety.getDynamicObject("paybill").getPkValue());
        assertEquals(0, surety.getBigDecimal("lockpayamt").compareTo(new BigDecimal(900)));

        // Deleting 901 is expected to clear the link and take its 600 off the locked amount,
        // leaving 300.
        assertTrue(run("delete", 901).isSuccess());
        surety = stored("fbd_suretybill", 11);
        assertNull(surety.getDynamicObject("paybill"));
        assertEquals(0, surety.getBigDecimal("lockpayamt").compareTo(new BigDecimal(300)));
    }

    @Test
    void suretyBillRulesRefuseInOrder() {
        set("fbd_suretybill", 11, "eassrcid", 7L);
        assertRefused(901, FbdCommonResourceEnum.Surety2PayBillWriteBackService_4);
        set("fbd_suretybill", 11, "isfinaccountfrozen", true);
        assertRefused(901, FbdCommonResourceEnum.Surety2PayBillWriteBackService_3);
        set("fbd_suretybill", 11, "bizstatus", "surety_part");
        assertRefused(901, FbdCommonResourceEnum.Surety2PayBillWriteBackService_1);
        set("fbd_suretybill", 11, "billstatus", "B");
        assertRefused(901, FbdCommonResourceEnum.Surety2PayBillWriteBackService_0);
        assertNull(stored("fbd_suretybill", 11).getDynamicObject("paybill"));
    }

    @Test
    void payAmountAboveTheBillIsRefused() {
        set("cas_paybill", 902, "actpayamt", 401);
        assertFalse(run("save", 902).isSuccess());
        assertNull(stored("fbd_suretybill", 11).getDynamicObject("paybill"));
        set("cas_paybill", 902, "actpayamt", 400);
        assertTrue(run("save", 902).isSuccess());
    }

    @Test
    void aChargedBackPayBillNoLongerLocksItsAmount() {
        assertTrue(run("save", 901).isSuccess());
        // After the chargeback, 901's 600 is no longer locked. That lets 902 save at 500, where
        // 600 + 500 = 1100 would exceed 1000, and leaves lockpayamt at 500.
        assertTrue(run("chargeback", 901).isSuccess());
        set("cas_paybill", 902, "actpayamt", 500);
        assertTrue(run("save", 902).isSuccess());
        assertEquals(0, stored("fbd_suretybill", 11).getBigDecimal("lockpayamt").compareTo(new BigDecimal(500)));
    }

    @Test
    void appendBillIsLinkedUnlessItsSuretyAccountIsFrozen() {
        set("fbd_suretybill", 11, "isfinaccountfrozen", true);
        assertRefused(903, FbdCommonResourceEnum.SuretyAppend2PayBillWriteBackService_2);
        set("fbd_suretybill", 11, "isfinaccountfrozen", false);
        assertTrue(run("save", 903).isSuccess());
        assertEquals(903L, stored("fbd_surety_append", 21).getDynamicObject("paybill").getPkValue());
        assertTrue(run("chargeback", 903).isSuccess());
        assertNull(stored("fbd_surety_append", 21).getDynamicObject("paybill"));
    }

    @Test
    void releaseBillIsLinkedOnlyForADeductionWithAnAccount() {
        set("fbd_suretyreleasebill", 31, "releasesource", "surety");
        assertRefused(904, FbdCommonResourceEnum.SuretyRelease2PayBillWriteBackService_2);
        set("fbd_suretyreleasebill", 31, "releasesource", "interestrepay");
        set("fbd_suretybill", 11, "settleaccount", null);
        assertRefused(904, FbdCommonResourceEnum.SuretyRelease2PayBillWriteBackService_3);
        set("fbd_suretybill", 11, "isfinaccountfrozen", true);
        assertTrue(run("save", 904).isSuccess());
        assertEquals(904L, stored("fbd_suretyreleasebill", 31).getDynamicObject("paybillid").getPkValue());
        assertTrue(run("renote", 904).isSuccess());
        assertNull(stored("fbd_suretyreleasebill", 31).getDynamicObject("paybillid"));
    }
}
