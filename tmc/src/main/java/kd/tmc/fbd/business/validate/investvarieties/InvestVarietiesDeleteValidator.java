/*
 * Blocks deletion of investment varieties flagged isproduct and reports an error for each flagged
 * entity, unless the delete carries the deletefromproduct option variable.
 */
package kd.tmc.fbd.business.validate.investvarieties;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 投资品种删除校验器
 *
 */
public class InvestVarietiesDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // isproduct is the only entity field that validate reads.
        selector.add("isproduct");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 由存贷款产品发起的删除不做校验
        String deleteFromProduct = getOption().getVariables().get("deletefromproduct");
        // Any non-empty value of the variable skips the check for the whole batch, not just for
        // one entity.
        if (EmptyUtil.isNoEmpty(deleteFromProduct)) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // Varieties not flagged isproduct raise no message here.
            if (extendedDataEntity.getDataEntity().getBoolean("isproduct")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能删除由内部定价的存贷款产品生成的投资品种。", "InvestVarietiesDeleteValidator_0", "tmc-fbd-business", new Object[0]));
            }
        }

    }


}
