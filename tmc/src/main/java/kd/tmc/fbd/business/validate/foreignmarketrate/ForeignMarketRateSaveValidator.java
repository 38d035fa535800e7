/*
 * Checks foreign exchange quotes before save. A record must carry a nonzero buying or selling
 * price and two different currencies. It is then matched against stored fbd_foreignmarkerate rows
 * with the same rate source, currency pair, target currency amount, release date and deadline, and
 * is rejected when a different record already holds that quote.
 */
package kd.tmc.fbd.business.validate.foreignmarketrate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @desc ：外汇牌价保存校验
 */
public class ForeignMarketRateSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject foreignMarketRate = dataEntity.getDataEntity();
            Long id = (Long) foreignMarketRate.get("id");
            Long rateSources = foreignMarketRate.getLong("ratesources.id");
            Long originalCurrency = foreignMarketRate.getLong("originalcurrency.id");
            String targetCurrencyAmount = (String) foreignMarketRate.get("targetcurrencyamount");
            Long targetCurrency = foreignMarketRate.getLong("targetcurrency.id");
            Date releaseDate = foreignMarketRate.getDate("releasedate");
            DynamicObject deadlineObj = (DynamicObject)foreignMarketRate.get("deadline");
            BigDecimal buyBigDecimal = foreignMarketRate.getBigDecimal("buyingprice");
            BigDecimal sellBigDecimal = foreignMarketRate.getBigDecimal("sellingprice");
            // compareTo ignores scale, so 0 and 0.00 both count as zero; the error is raised only
            // when both prices are zero, and one nonzero price is enough.
            if ((buyBigDecimal.compareTo(BigDecimal.ZERO) == 0) && (sellBigDecimal.compareTo(BigDecimal.ZERO) == 0)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("买入价和卖出价不能都为空。", "ForeignMarketRateSaveValidator_1", "tmc-fbd-business"));
            }
            if (originalCurrency.equals(targetCurrency)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("原币和目标币不能一样。", "ForeignMarketRateSaveValidator_2", "tmc-fbd-business"));
            }
            // Original and target currency are each allowed to match either side, so a stored
            // quote from currency A to B also matches a new quote from B to A when the other
            // fields agree.
            QFilter returnIdFilter = new QFilter("originalcurrency", "=", originalCurrency).or(new QFilter("originalcurrency", "=", targetCurrency));
            returnIdFilter.and(new QFilter("ratesources", "=", rateSources));
            returnIdFilter.and(new QFilter("targetcurrency", "=", targetCurrency).or(new QFilter("targetcurrency", "=", originalCurrency)));
            returnIdFilter.and(new QFilter("targetcurrencyamount", "=", targetCurrencyAmount));
            returnIdFilter.and(new QFilter("releasedate", "=", releaseDate));
            returnIdFilter.and(new QFilter("deadline", "=", deadlineObj.getPkValue()));
            // Only the id column is read afterwards; the other selected fields do not affect the
            // result.
            DynamicObjectCollection queryForeRateColl = QueryServiceHelper.query("fbd_foreignmarkerate",
                    "id,name,number,ratesources,ratesources.name,originalcurrency.name,"
                            + "originalcurrency,targetcurrency,targetcurrencyamount",
                    new QFilter[] {returnIdFilter});
            // Only the id of the first returned row is compared: if it equals the saved record's
            // own id, as when editing, no error is added; any other id counts as an existing
            // duplicate quote.
            if(queryForeRateColl != null && queryForeRateColl.size()!= 0 && queryForeRateColl.size() > 0){
                if(!id.equals(queryForeRateColl.get(0).getLong("id"))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("已经存在相同期限的外汇市场牌价，不能进行新增操作。", "ForeignMarketRateSaveValidator_0", "tmc-fbd-business"));
                }
            }
        }
    }
}
