// Stand-in of the foundation library's base-data helper: exchange rates from the stored
// bd_exrate records (orgcur, cur, excval, effdate), the latest one in effect on the date.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    /** Units of the target currency for one of the source currency; null when none is kept. */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        QFilter filter = new QFilter("orgcur", "=", fromCurrencyId).and("cur", "=", toCurrencyId)
            .and("effdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[]{filter},
            "effdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
