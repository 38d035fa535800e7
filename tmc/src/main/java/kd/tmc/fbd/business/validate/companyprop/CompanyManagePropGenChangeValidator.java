/*
 * Blocks generating a change bill for organization management properties until at least one code
 * rule exists for the "fbd_company_chg" entity.
 */
package kd.tmc.fbd.business.validate.companyprop;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>组织管理属性生成变更单校验器</p>
 *
 */
public class CompanyManagePropGenChangeValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
        // The rule lookup does not depend on the selected records, so a single message is attached
        // to the first entity of the batch.
        List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity("fbd_company_chg");
        if (EmptyUtil.isEmpty(codeRuleList)) {
            String msg = ResManager.loadKDString("生成变更单失败，请先配置资金组织管理属性变更单的编码规则。", "CompanyManagePropGenChangeValidator_0", "tmc-fbd-business", new Object[0]);
            this.addErrorMessage(dataEntities[0], msg);
        }

    }
}
