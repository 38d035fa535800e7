// Stand-in of the foundation library's business helper: forms and the apps they belong to;
// exchange rates from the stored bd_exrate records (orgcur, cur, excval, effdate).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    /** Forms that belong to another app than their number's prefix names. */
    private static final Map<String, String> APP_OF_FORM = Map.of("cfm_loanbill_bond", "bdim");

    /** The bill form of an entity: a bill entity's form has its number. */
    public static String getBillFormId(String entity) {
        return entity;
    }

    /** The app (lc, cfm, cdm, bdim...) a form belongs to. */
    public static String getAppSource(String formId) {
        return APP_OF_FORM.getOrDefault(formId, formId.substring(0, formId.indexOf('_')));
    }

    /** Units of the target currency for one of the source currency on the date; null when none. */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        QFilter filter = new QFilter("orgcur", "=", fromCurrencyId).and("cur", "=", toCurrencyId)
            .and("effdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[]{filter},
            "effdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    /** The rate from the source to the target currency on the date; 1 for the same currency. */
    public static BigDecimal getExchangeRateNew(long srcCurrencyId, long tgtCurrencyId, long orgId, Date date) {
        return srcCurrencyId == tgtCurrencyId ? BigDecimal.ONE
            : getExchangeRate(srcCurrencyId, tgtCurrencyId, orgId, date);
    }
}
