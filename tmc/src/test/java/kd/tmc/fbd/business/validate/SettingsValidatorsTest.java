/*
 * Checks the fee scheme, foreign rate, grade, rating scale, invest model, invest variety, surety
 * variety and settle config validators against records loaded before each test from the
 * settings-validators.json resource. passed runs an operation and keeps its result in a field.
 * errors then counts, for each given id, how many errors that last result holds, so a call to
 * errors must follow the passed call it is about.
 */
package kd.tmc.fbd.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Metadata;
import host.Operations;
import host.Scenario;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The feescheme, foreignmarketrate, grade, investmodel, investvarieties and settleconfig
 * validators, run by the host on the operation they are registered for.
 */
class SettingsValidatorsTest {

    private OperationResult result;

    @BeforeEach
    void fillStore() throws IOException {
        // Reads the whole resource as UTF-8 text and loads it before every test.
        try (InputStream in = getClass().getResourceAsStream("/settings-validators.json")) {
            Scenario.load(JSON.parseObject(new String(in.readAllBytes(), "UTF-8")));
        }
    }

    /** Runs the operation and gives the ids that passed. */
    private List<Object> passed(String op, String entity, OperateOption option, Object... bills) {
        result = Operations.execute(op, entity, bills, option);
        return result.getSuccessPkIds();
    }

    /** The number of errors of each bill, in the order given. */
    private List<Long> errors(long... ids) {
        List<Long> counts = new ArrayList<>();
        for (long id : ids) {
            // Each id is boxed to Long, so only Long pk values match; a bill with no error counts
            // 0.
            counts.add(result.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue)
                .filter(pk -> pk.equals(id)).count());
        }
        return counts;
    }

    private static OperateOption option(String name) {
        OperateOption option = OperateOption.create();
        // Sets the named operation variable to "1", the form in which the invest variety tests
        // pass operatebyproduct and deletefromproduct.
        option.setVariableValue(name, "1");
        return option;
    }

    @Test
    void feeSchemeNeedsTypeProcessAndRateRows() {
        assertEquals(List.of(51L), passed("save", "fbd_feescheme", null, 51L, 52L, 53L));
        assertEquals(List.of(4L, 1L), errors(52, 53));
    }

    @Test
    void foreignRateRefusesZeroPricesOneCurrencyAndASwappedDuplicate() {
        assertEquals(List.of(61L), passed("save", "fbd_foreignmarkerate", null, 61L, 62L, 63L));
        assertEquals(List.of(1L, 2L), errors(62, 63));
    }

    @Test
    void newRateWithoutAnIdIsRefusedWhenItRepeatsAStoredOneAndSavedOtherwise() {
        String rate = "{ratesources: 1, originalcurrency: 1, targetcurrency: 2, targetcurrencyamount: '100', deadline: 1,"
            + " buyingprice: 1, releasedate: ";
        // Both records are built without an id and differ only in release date; repeat matches a
        // stored rate, and other does not.
        DynamicObject repeat = Scenario.record(Metadata.type("fbd_foreignmarkerate"), JSON.parseObject(rate + "'2026-12-01'}"));
        DynamicObject other = Scenario.record(Metadata.type("fbd_foreignmarkerate"), JSON.parseObject(rate + "'2026-12-02'}"));
        List<Object> saved = passed("save", "fbd_foreignmarkerate", null, repeat, other);
        // The pk of other is read after the save, and the store then holds it.
        assertEquals(List.of(other.getPkValue()), saved);
        assertTrue(Store.contains("fbd_foreignmarkerate", other.getPkValue()));
        // The refused record still has no id, so its single error is reported under pk 0.
        assertEquals(List.of(1L), errors(0));
    }

    @Test
    void gradeTakesNoDateBeforeTheLatestEnabledOne() {
        assertEquals(List.of(71L, 72L), passed("save", "tbd_grade", null, 71L, 72L, 74L));
        assertEquals(List.of(73L, 75L), passed("enable", "tbd_grade", null, 72L, 73L, 75L));
    }

    @Test
    void ratingScaleWithAGradedRowIsKept() {
        assertEquals(List.of(82L), passed("delete", "tbd_ratingscale", null, 81L, 82L));
        assertNotNull(Store.load("tbd_ratingscale", 81L, null));
    }

    @Test
    void investModelRules() {
        // 91: a share model with its fixed frequency; 92: referenced, no currency, a reset
        // offset without a periodic reset, and four cash fields missing
        assertEquals(List.of(91L), passed("save", "cim_investmodel", null, 91L, 92L));
        // The items in the comment above add up to the seven errors: one for the reference, one
        // for the currency, one for the reset offset and four for the cash fields.
        assertEquals(List.of(7L), errors(92));
    }

    @Test
    void investVarietyOfAProductIsNotDeletedNorEnabledWhenTheProductIsDisabled() {
        // Without the operation variable, 101 is refused for both enable and delete. Setting
        // operatebyproduct or deletefromproduct lets the same bill through.
        assertEquals(List.of(102L), passed("enable", "fbd_investvariety", null, 101L, 102L));
        assertEquals(List.of(101L), passed("enable", "fbd_investvariety", option("operatebyproduct"), 101L));
        assertEquals(List.of(102L), passed("delete", "fbd_investvariety", null, 101L, 102L));
        assertEquals(List.of(101L), passed("delete", "fbd_investvariety", option("deletefromproduct"), 101L));
    }

    @Test
    void suretyVarietyInUseKeepsItsLimitFlag() {
        DynamicObject used = Store.load("fbd_investvariety_surety", 111L, null);
        DynamicObject free = Store.load("fbd_investvariety_surety", 112L, null);
        // Saving 111 unchanged passes. Once its islimitsurety flag is cleared it is refused, while
        // 112, cleared the same way, saves.
        assertEquals(List.of(111L), passed("save", "fbd_investvariety_surety", null, used));
        used.set("islimitsurety", false);
        free.set("islimitsurety", false);
        assertEquals(List.of(112L), passed("save", "fbd_investvariety_surety", null, used, free));
    }

    @Test
    void settleConfigIsOneForAnOrgCounterpartyAndCurrency() {
        assertEquals(List.of(131L), passed("save", "tbd_settleconfig", null, 131L, 133L));
        assertEquals(List.of(1L), errors(133));
    }
}
