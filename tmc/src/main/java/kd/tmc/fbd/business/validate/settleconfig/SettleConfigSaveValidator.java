/*
 * Rejects saving a settlement configuration when another record in tbd_settleconfig already has
 * the same trading entity, counterparty and one of the same currencies. One existence query runs
 * per currency entry, so a bill with three currencies makes three queries. It can get up to three
 * errors, each naming the clashing currency.
 */
package kd.tmc.fbd.business.validate.settleconfig;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
* @Description: 结算配置保存校验，同一交易主体、交易对手和币种的配置不能重复
*/

public class SettleConfigSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {

        List<String> list = super.getSelector();
        list.add("org");
        list.add("counterparty");
        list.add("currencycol");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject cp = info.getDynamicObject("counterparty");
            DynamicObjectCollection currencyCol = info.getDynamicObjectCollection("currencycol");
            for ( DynamicObject currency:currencyCol) {
                // Excluding the bill's own id keeps an already stored record from matching itself
                // when it is saved again.
                QFilter filter = new QFilter("id", "!=", info.getLong("id"));
                filter.and(new QFilter("org.id", "=", org.getLong("id")));
                filter.and(new QFilter("counterparty.id", "=", cp.getLong("id")));
                // Currencies are multi-select base data, so the match is on the collection's
                // fbasedataid, with the value read from the entry's fbasedataid_id.
                filter.and(new QFilter("currencycol.fbasedataid", "=", currency.getLong("fbasedataid_id")));
                if (TmcDataServiceHelper.exists("tbd_settleconfig", new QFilter[]{filter})) {
                    // The arguments fill the placeholders in order: organization name,
                    // counterparty number, then the clashing currency's name.
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("\u4ea4\u6613\u4e3b\u4f53\u201c{%1$s}\u201d\u5bf9\u4ea4\u6613\u5bf9\u624b\u201c{%2$s}\u201d\u548c\u5e01\u79cd\u201c{%3$s}\u201d\u7684\u914d\u7f6e\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "SettleConfigSaveValidator_0", "tmc-fbd-business", org.getString("name"), cp.getString("number"), currency.getDynamicObject("fbasedataid").getString("name")));
                }
            }

        }
    }
}
