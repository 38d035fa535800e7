/*
 * Drives the e-bank export API with a request for template 7 over surety bills 11, 12 and 13, and
 * reads the returned body's details by section, row key and field name. The store holds a bill
 * type whose amount follows its currency's amount precision, two currencies, the bills, and a
 * template with a filter, counted header fields, typed body fields and a fixed footer. Tests
 * change a bill or the template through Store.save before exporting again.
 */
package kd.tmc.fbd.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Scenario;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The e-bank export API as the e-bank application calls it. */
class EBankMessageDataAPIImplTest {

    @BeforeEach
    void fillStore() {
        // Format for a body field read from the bill: field name, expression, field type and
        // length. Only billno uses a nonzero length, 4.
        String row = "{messagefield: '%s', getvaluetype: 'sourcebillfield', getvalue_tag: '{expression: \"%s\"}', fieldtype: '%s', length: %d}";
        Scenario.load(JSON.parseObject("{types: {fbd_suretybill: {billno: 'text', currency: {kind: 'basedata', entity: 'bd_currency'},"
            + "  amount: {kind: 'amount', currency: 'currency'}, quantity: 'integer'}},"
            + "records: {bd_currency: [{id: 1, amtprecision: 2}, {id: 2, amtprecision: 0}],"
            + "fbd_suretybill: [{id: 11, billno: 'SB-11', currency: 1, amount: 1000.456, quantity: 3},"
            + "  {id: 12, billno: 'SB-12', currency: 1, amount: 50}, {id: 13, billno: 'SB-13', currency: 1, amount: 2000.1, quantity: 5}],"
            + "fbd_export_template: [{id: 7, exportformatter: 'txt', datafilter_tag: '{expression: \"amount > 100\", exprDesc: \"amount over 100\"}',"
            + "  header_messagefieldentry: [{header_messagefield: 'total', header_getvaluetype: 'sourcebillfield',"
            + "    header_getvalue_tag: '{expression: \"amount\"}', header_fieldtype: 'count'},"
            + "    {header_messagefield: 'count', header_getvaluetype: 'fixedvalue', header_fieldtype: 'count'},"
            + "    {header_messagefield: 'quantities', header_getvaluetype: 'sourcebillfield', header_getvalue_tag: '{expression: \"quantity\"}',"
            + "    header_fieldtype: 'count'}],"
            + "  messagefieldentry: [{messagefield: 'seq', fieldtype: 'serialnum'}, " + String.format(row, "billno", "billno", "text", 4) + ","
            + String.format(row, "amount", "amount", "money", 0) + "," + String.format(row, "wrongmoney", "billno", "money", 0) + ","
            + String.format(row, "wrongdate", "billno", "date", 0) + ","
            + String.format(row, "quantity", "quantity", "text", 0) + "],"
            + "  footer_messagefieldentry: [{footer_messagefield: 'end', footer_getvaluetype: 'fixedvalue', footer_getvaluedesc: 'END', footer_fieldtype: 'text'}]}]}}"));
    }

    private static JSONObject export() {
        return JSON.parseObject(new EBankMessageDataAPIImpl().exportData("{templateId: 7, idSet: [11, 12, 13], billNo: 'fbd_suretybill'}"))
            .getJSONObject("body");
    }

    /**
     * Follows details, then the section (header, body or footer), the row key and the field. Any
     * missing level yields null and makes the chain throw a NullPointerException.
     */
    private static Object value(JSONObject body, String section, String row, String field) {
        return body.getJSONObject("details").getJSONObject(section).getJSONObject(row).getJSONObject(field).get("fieldValue");
    }

    @Test
    void billsFailingTheConditionAreLeftOutAndFieldsAreTyped() {
        JSONObject body = export();
        // The amount 50 of bill 12 fails amount > 100, so it is left out of the body, and its
        // failure text carries the filter's description.
        assertEquals(Set.of("11", "13"), body.getJSONObject("details").getJSONObject("body").keySet());
        assertTrue(body.getJSONObject("failureDatas").getString("12").contains("amount over 100"));
        // Only 11 and 13 count. 1000.456 + 2000.1 = 3000.556, which rounds to 3000.56 at the
        // precision 2 of currency 1. The count is those two bills, and the quantities 3 + 5 = 8
        // come back as 8.00.
        assertEquals(new BigDecimal("3000.56"), value(body, "header", "1", "total"));
        assertEquals(2, value(body, "header", "1", "count"));
        assertEquals(new BigDecimal("8.00"), value(body, "header", "1", "quantities"));
        assertEquals("3.00", value(body, "body", "11", "quantity"));
        // billno has length 4, so SB-11 is cut to SB-1; the amount 1000.456 rounds to 1000.46.
        assertEquals("SB-1", value(body, "body", "11", "billno"));
        assertEquals(new BigDecimal("1000.46"), value(body, "body", "11", "amount"));
        // The serial numbers 1 and 2 go to the two exported bills in either order. The header row
        // is keyed 1 and the footer row -1.
        assertEquals(Set.of(1, 2), Set.of(value(body, "body", "11", "seq"), value(body, "body", "13", "seq")));
        assertEquals("END", value(body, "footer", "-1", "end"));
    }

    @Test
    void wrongFieldTypesAndMixedCurrenciesGiveTheirMessages() {
        DynamicObject bill = Store.load("fbd_suretybill", 13, null);
        // Moving bill 13 to currency 2 makes the exported bills span two currencies, so the header
        // total becomes the mixed-currency message instead of a sum.
        bill.set("currency", Store.load("bd_currency", 2, null));
        Store.save(bill);
        JSONObject body = export();
        assertTrue(value(body, "header", "1", "total").toString().contains("多币种"));
        // wrongmoney and wrongdate both read billno, a text field, so each value holds a message
        // that billno is not of the required kind.
        assertTrue(value(body, "body", "11", "wrongmoney").toString().contains("“billno” 不是“金额”属性"));
        assertTrue(value(body, "body", "11", "wrongdate").toString().contains("“billno” 不是“日期”属性"));
    }

    @Test
    void billsAreKeptWithoutAConditionAndRefusedWhenItFails() {
        DynamicObject template = Store.load("fbd_export_template", 7, null);
        // With no filter, all three bills export. The broken expression amount > then makes every
        // bill a failure instead.
        template.set("datafilter_tag", null);
        Store.save(template);
        assertEquals(Set.of("11", "12", "13"), export().getJSONObject("details").getJSONObject("body").keySet());
        template.set("datafilter_tag", "{expression: 'amount >', exprDesc: 'broken'}");
        Store.save(template);
        assertEquals(Set.of("11", "12", "13"), export().getJSONObject("failureDatas").keySet());
    }
}
