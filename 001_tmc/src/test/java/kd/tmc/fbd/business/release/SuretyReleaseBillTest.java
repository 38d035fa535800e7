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

/** The operations of the surety release bill as the runner starts them. */
class SuretyReleaseBillTest {

    @BeforeEach
    void fillStore() {
        Scenario.load(JSON.parseObject("{types: {fbd_suretyreleasebill: {releasedate: 'date', isrevenue: 'boolean',"
            + "  suretybill: {kind: 'basedata', entity: 'fbd_suretybill'}}},"
            + "records: {lc_arrival: [{id: 701, arrivalstatus: 'arrival_pay', doneamount: 300, todoamount: 0}],"
            + "fbd_suretybill: [{id: 11, billstatus: 'C', amount: 1000, releaseamount: 400, surplusamount: 600, totalamount: 0}],"
            + "fbd_suretyreleasebill: ["
            + "  {id: 31, billno: 'SR-1', billstatus: 'C', releasesource: 'surety', releasedate: '2026-03-01', amount: 400, suretybill: 11},"
            + "  {id: 32, billno: 'SR-2', billstatus: 'A', releasesource: 'repay', releasedate: '2026-06-30', amount: 600,"
            + "   totalamount: 615, realrevenue: 15, isrevenue: true, repaybillid: 701, suretybill: 11}]}}"));
    }

    private static OperationResult run(String operation, long id, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return Operations.execute(operation, "fbd_suretyreleasebill", new Object[]{id}, option);
    }

    private static void store(String entity, Object id, Object... fieldValues) {
        DynamicObject bill = Store.contains(entity, id) ? Store.load(entity, id, null) : Store.create(entity);
        bill.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            bill.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        Store.save(bill);
    }

    private static List<DynamicObject> revenueBills() {
        return Query.find("fbd_surety_settleint", new QFilter("sourcebillid", "=", 32L).toArray());
    }

    @Test
    void submitPushesRevenueBillAndUnsubmitDeletesIt() {
        assertTrue(run("submit", 32).isSuccess());
        DynamicObject revenue = revenueBills().get(0);
        assertEquals("settleint", revenue.getString("datasource"));
        assertEquals(11L, revenue.getDynamicObject("loanbill").getPkValue());
        assertEquals(0, revenue.getBigDecimal("actualinstamt").compareTo(new BigDecimal(15)));

        assertTrue(run("unsubmit", 32).isSuccess());
        assertTrue(revenueBills().isEmpty());
        assertEquals("A", Store.load("fbd_suretyreleasebill", 32, null).getString("billstatus"));
    }

    @Test
    void unauditRefusesEarlierReleaseDownstreamPayBillAndRepayAll() {
        store("fbd_suretyreleasebill", 32L, "billstatus", "C");
        assertFalse(run("unaudit", 31).isSuccess());
        assertFalse(run("unaudit", 32).isSuccess());

        store("botp_link", 1L, "srcentity", "fbd_suretyreleasebill", "srcid", 31L, "tgtentity", "cas_paybill", "tgtid", 901L);
        store("cas_paybill", 901L, "billno", "PB-1");
        Store.delete("fbd_suretyreleasebill", 32);
        OperationResult result = run("unaudit", 31);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("PB-1"));
    }

    @Test
    void cancelRepayUnauditsDeletesAndWritesArrivalBack() {
        store("fbd_suretyreleasebill", 32L, "billstatus", "C");
        assertTrue(run("cancelrepay", 32, "debitType", "lc_arrival").isSuccess());
        assertNull(Store.load("fbd_suretyreleasebill", 32, null));
        DynamicObject arrival = Store.load("lc_arrival", 701, null);
        assertEquals("arrival_confirm", arrival.getString("arrivalstatus"));
        assertEquals(0, arrival.getBigDecimal("todoamount").compareTo(new BigDecimal(615)));
    }
}
