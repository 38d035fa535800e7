/*
 * Checks an investment model before save and records one error message per broken rule, so a
 * single model can collect several messages in one pass. getSelector names every field that
 * validate reads, and validate runs each entity through a fixed series of independent checks.
 * These cover the reference lock on a saved model, the currency list required by the
 * assign-currency rule, when a positive rate reset offset is allowed, the profit way forced by
 * share profit, and the interest settings required by cash profit. No check stops the others, and
 * nothing here changes the entity.
 */
package kd.tmc.fbd.business.validate.investmodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbd.common.enums.CurrencyRuleEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateResetEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 投资模型 保存校验器
 *
 */
public class InvestModelSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the inherited field list rather than replacing it; every field added here is
        // read in validate, so a new check on another field needs its name added as well.
        List<String> list = super.getSelector();
        list.add("currencyrule");
        list.add("currency");
        list.add("ratetype");
        list.add("rateadjustmethod");
        list.add("rateresetdays");
        list.add("profittype");
        list.add("profitway");
        list.add("basis");
        list.add("intheadtailrule");
        list.add("intcalmethod");
        list.add("introundrule");
        list.add("effectrule");
        return list;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            //如果已经生成了ID 且 模型已经被引用 则不能重复导入
            if (EmptyUtil.isNoEmpty(data.getPkValue()) && 0L != (long) data.getPkValue()) {
                boolean isRef = BaseDataRefrenceHelper.isRefrenced("cim_investmodel", data.getPkValue());
                if(isRef){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("模型已经被引用，不能重复导入。", "InvestModelSaveValidator_0", "tmc-fbd-business", new Object[0]));
                }
            }

            String rule = data.getString("currencyrule");
            DynamicObjectCollection currencyList = data.getDynamicObjectCollection("currency");
            // The currency list is required only under the assign-currency rule; under any other
            // rule an empty list passes.
            if (CurrencyRuleEnum.ASSIGNCURRENCY.getValue().equals(rule)) {
                if(EmptyUtil.isEmpty(currencyList)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当【币种规则】为指定币种时，【指定币种】字段必填。", "InvestModelSaveValidator_1", "tmc-fbd-business", new Object[0]));
                }
            }

            String rateType = data.getString("ratetype");
            String adjustMethod = data.getString("rateadjustmethod");
            int days = data.getInt("rateresetdays");
            // A positive offset passes only when the rate type is floating and the adjust method
            // is anything but noadjust. For example, 3 days with a floating rate and noadjust
            // fails, while 0 days always passes whatever the rate settings are.
            if (days > 0
                    && (!InterestTypeEnum.FLOAT.getValue().equals(rateType)
                    || RateResetEnum.noadjust.getValue().equals(adjustMethod))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【利率类型】为浮动利率并且【利率重置方式】为周期性重置时，【利率重置偏移（d）】输入值才能大于0，请修改。", "InvestModelSaveValidator_2", "tmc-fbd-business", new Object[0]));
            }

            String profitType = data.getString("profittype");
            String profitWay = data.getString("profitway");
            // Share profit accepts only the fixedfrequency profit way; any other profit type
            // leaves the profit way unchecked.
            if ("share".equals(profitType) && !"fixedfrequency".equals(profitWay)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为份额收益时，【收益方式】默认是为固定频率收益。", "InvestModelSaveValidator_3", "tmc-fbd-business", new Object[0]));
            }

            String basis = data.getString("basis");
            // From here each cash-profit check tests one setting on its own, so a cash model with
            // basis, head-tail rule and rounding rule all empty receives three separate messages.
            if ("cash".equals(profitType) && EmptyUtil.isEmpty(basis)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为现金收益时，【计息基准】字段必填。", "InvestModelSaveValidator_4", "tmc-fbd-business", new Object[0]));
            }
            String headTailRule = data.getString("intheadtailrule");
            if ("cash".equals(profitType) && EmptyUtil.isEmpty(headTailRule)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为现金收益时，【计息头尾规则】字段必填。", "InvestModelSaveValidator_5", "tmc-fbd-business", new Object[0]));
            }
            String calMethod = data.getString("intcalmethod");
            if ("cash".equals(profitType) && EmptyUtil.isEmpty(calMethod)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为现金收益时，【利息计算方法】字段必填。", "InvestModelSaveValidator_6", "tmc-fbd-business", new Object[0]));
            }
            String roundRule = data.getString("introundrule");
            if ("cash".equals(profitType) && EmptyUtil.isEmpty(roundRule)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为现金收益时，【计息舍入规则】字段必填。", "InvestModelSaveValidator_7", "tmc-fbd-business", new Object[0]));
            }
            String effectRule = data.getString("effectrule");
            if ("cash".equals(profitType) && EmptyUtil.isEmpty(effectRule)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为现金收益时，【收益生效规则】字段必填。", "InvestModelSaveValidator_8", "tmc-fbd-business", new Object[0]));
            }
            // rateType and adjustMethod were read for the reset-offset check above and are reused
            // here.
            if ("cash".equals(profitType) && EmptyUtil.isEmpty(rateType)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为现金收益时，【利率类型】字段必填。", "InvestModelSaveValidator_9", "tmc-fbd-business", new Object[0]));
            }
            // The reset method is required only for cash profit with a floating rate, so a cash
            // model with a non-floating rate may leave it empty.
            if ("cash".equals(profitType) && InterestTypeEnum.FLOAT.getValue().equals(rateType) && EmptyUtil.isEmpty(adjustMethod)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当【收益类型】为现金收益且【利率类型】为浮动利率时，【利率重置方式】字段必填。", "InvestModelSaveValidator_10", "tmc-fbd-business", new Object[0]));
            }
        }
    }

}
