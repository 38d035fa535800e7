/*
 * Before investment varieties are enabled, looks up the ifm_ldproduct records whose number matches
 * each variety and rejects any variety whose matching product is disabled. All numbers go into a
 * single query, the results are indexed by number, and each entity is then checked against that
 * index. The whole check is skipped when the operatebyproduct option variable is set.
 */
package kd.tmc.fbd.business.validate.investvarieties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 投资品种启用校验器
 *
 */
public class InvestVarietiesEnableValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 由存贷款产品发起的操作不做校验
        String operateByProduct = getOption().getVariables().get("operatebyproduct");
        // Any non-empty value skips the check for every entity in the batch.
        if (EmptyUtil.isNoEmpty(operateByProduct)) {
            return;
        }

        List<String> numbers = Arrays.stream(dataEntity).map(v -> v.getDataEntity().getString("number")).collect(Collectors.toList());
        DynamicObjectCollection products = QueryServiceHelper.query("ifm_ldproduct", "enable,number", new QFilter[]{new QFilter("number", "in", numbers)});
        // toMap needs each number to occur once in the query result; a repeated number makes it
        // throw IllegalStateException.
        Map<String, DynamicObject> productMap = products.stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v));

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject investVarieties = extendedDataEntity.getDataEntity();
            DynamicObject product = productMap.get(investVarieties.getString("number"));
            // A variety with no matching product passes, as does one whose product is enabled;
            // only a matched, disabled product blocks it.
            if(!EmptyUtil.isEmpty(product) && !product.getBoolean("enable")){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该投资品种在内部定价的存贷款产品已禁用，不能启用。", "InvestVarietiesEnableValidator_0", "tmc-fbd-business", new Object[0]));
            }
        }
    }



}
