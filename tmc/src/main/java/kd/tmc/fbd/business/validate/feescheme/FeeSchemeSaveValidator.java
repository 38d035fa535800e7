/*
 * Checks fee scheme records before save, adding an error for each rule a record breaks instead of
 * stopping at the first one. Every record needs a fee calculation type, a business process only
 * under the trade_business time convention, and, when setamountrate is on, a non-empty amount/rate
 * entry whose rows each need a counterparty and then an amount or rate.
 */
package kd.tmc.fbd.business.validate.feescheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbd.common.enums.TimeConventionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc ：费用方案保存校验
 */
public class FeeSchemeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if(EmptyUtil.isEmpty(info.getString("feecaltype"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("费用计算类型不能为空。","FeeSchemeSaveValidator_01", "tmc-fbd-business"));
            }
            // Other time conventions may leave the business process empty; only trade_business
            // requires it.
            if(TimeConventionEnum.trade_business.getValue().equals(info.getString("timeconvention")) && EmptyUtil.isEmpty(info.getString("businessprocess"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("交易业务处理不能为空。","FeeSchemeSaveValidator_02", "tmc-fbd-business"));
            }
            boolean isSetAmountRate = info.getBoolean("setamountrate");

            if(isSetAmountRate){
                DynamicObjectCollection entitys = info.getDynamicObjectCollection("entity");
                if(EmptyUtil.isEmpty(entitys)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("“金额/费率”信息分录不能为空。","FeeSchemeSaveValidator_04", "tmc-fbd-business"));
                }
                // Messages number rows from 1, so entry index 0 is reported as row 1.
                for (int i = 0; i < entitys.size(); i++) {
                    DynamicObject entity = entitys.get(i);
                    if(EmptyUtil.isEmpty(entity.getDynamicObject("counterparty"))){
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“金额/费率”信息分录中第%d行交易对手字段不能为空。","FeeSchemeSaveValidator_05", "tmc-fbd-business"), i+1));
                    }
                    // The amount/rate check runs only once a counterparty is set, so each row
                    // yields at most one of the two row errors.
                    if(EmptyUtil.isNoEmpty(entity.getDynamicObject("counterparty")) && EmptyUtil.isEmpty(entity.getBigDecimal("extamountrate"))){
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录中第%d行“金额/费率（%%）”不能为空。","FeeSchemeSaveValidator_06", "tmc-fbd-business"), i+1));
                    }
                }
            }
        }
    }
}
