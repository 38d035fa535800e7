/*
 * Blocks saving a bill whose debt-entry append amounts add up to more than the bill's own append
 * amount, unless its appendflag is set. Each bill is checked on its own and gets at most one
 * error.
 */
package kd.tmc.fbd.business.validate.suretyappend;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金追加单 保存校验类
 */
public class SuretyAppendSaveValidator extends AbstractTmcBizOppValidator {

    private static final String SYSTEM_TYPE = "tmc-fbd-business";

    @Override
    public List<String> getSelector() {
        // Requests the header amount and flag, plus the entry rows with their appendamt.
        List<String> selector = super.getSelector();
        selector.add("appendamount");
        selector.add("appendflag");
        selector.add("entry");
        selector.add("entry.appendamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity append : dataEntity) {
            DynamicObject appendEntity = append.getDataEntity();
            if(!appendEntity.getBoolean("appendflag")){
                // Empty row amounts are left out rather than counted. For example, rows of 300,
                // empty and 200 give 500, which fails against an append amount of 400 and passes
                // against 500 or more.
                BigDecimal totalAppendAmt = appendEntity.getDynamicObjectCollection("entry").stream().filter(f -> EmptyUtil.isNoEmpty(f.getBigDecimal("appendamt"))).map(e -> e.getBigDecimal("appendamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if(totalAppendAmt.compareTo(appendEntity.getBigDecimal("appendamount")) > 0){
                    this.addErrorMessage(append, ResManager.loadKDString("债务信息分录追加金额合计必须小于等于该单据的追加金额。", "SuretyAppendSaveValidator_0", SYSTEM_TYPE));
                }
            }
        }

    }


}
