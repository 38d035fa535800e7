/*
 * Checks data-matching rules before save. The source and target entity types must both be set and
 * must differ, and no other enabled rule may cover the same pair in the same scope. getSelector
 * adds the fields these checks read. A rule for the entire organization conflicts only with other
 * entire-organization rules for the pair. An organization-specific rule conflicts with
 * organization-specific rules that share at least one organization.
 */
package kd.tmc.fbd.business.validate.compare;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 数据匹配规则保存校验器
 */
public class CompareRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entitytypesrc");
        selector.add("entitytypetar");
        selector.add("entryentityorg");
        selector.add("orgconfig");
        selector.add("forentireorg");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            DynamicObject srcType = data.getDynamicObject("entitytypesrc");
            DynamicObject tarType = data.getDynamicObject("entitytypetar");
            // 源单类型和目标单类型不能为空
            if (srcType == null || tarType == null) {
                addErrorMessage(entity, ResManager.loadKDString("源单类型和目标单类型不能为空。", "CompareRuleSaveValidator_0", "tmc-fbd-business", new Object[0]));
                // The null check has to come first because the next check calls getPkValue on both
                // types; continue skips the duplicate queries for this rule.
                continue;
            }
            // 源单类型和目标单类型不能相同
            if (srcType.getPkValue().equals(tarType.getPkValue())) {
                addErrorMessage(entity, ResManager.loadKDString("源单类型和目标单类型不能相同。", "CompareRuleSaveValidator_1", "tmc-fbd-business", new Object[0]));
                continue;
            }

            String srcName = srcType.getString("name");
            String tarName = tarType.getString("name");

            boolean isForEntireOrg = data.getBoolean("forentireorg");
            // 排除自身
            QFilter nonSelfFilter = new QFilter("id", QCP.not_equals, data.getPkValue());
            QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
            QFilter srcTypeFilter = new QFilter("entitytypesrc", QCP.equals, srcType.getPkValue());
            QFilter tarTypeFilter = new QFilter("entitytypetar", QCP.equals, tarType.getPkValue());
            // Only rules with the same scope flag are matched, so a global rule and an
            // organization-specific rule for the same pair never conflict here.
            QFilter forEntireOrgFilter = new QFilter("forentireorg", QCP.equals, isForEntireOrg ? "1" : "0");
            // 存在相同源单类型和目标单类型的匹配规则，校验不通过
            if (isForEntireOrg) {
                DynamicObjectCollection duplicateDataList = QueryServiceHelper.query("fbd_comparerule", "id, number", new QFilter[]{nonSelfFilter, enableFilter, srcTypeFilter, tarTypeFilter, forEntireOrgFilter});
                if (duplicateDataList.size() > 0) {
                    // Only the first duplicate found is named, so a global rule gets at most one
                    // error.
                    DynamicObject duplicateData = duplicateDataList.get(0);
                    String ruleNumber = duplicateData.getString("number");
                    addErrorMessage(entity, String.format(ResManager.loadKDString("源单“%1$s”, 目标单“%2$s”的全局匹配规则存在, 编码为“%3$s”。", "CompareRuleSaveValidator_2", "tmc-fbd-business", new Object[0]), srcName, tarName, ruleNumber));
                }
            } else {
                // 获取所有组织，判断是否存在相同源单类型，目标单类型，组织的匹配规则，校验不通过
                List<Object> orgIdList = entity.getDataEntity().getDynamicObjectCollection("entryentityorg").stream().map(o -> o.getDynamicObject("orgconfig").getPkValue()).collect(Collectors.toList());

                String orgEntryProp = "entryentityorg.orgconfig";
                String orgNameProp = orgEntryProp + ".name";
                QFilter orgFilter = new QFilter(orgEntryProp, QCP.in, orgIdList);
                // Selecting the organization name through the entry path lets each returned row
                // carry the overlapping organization. Example: saving a rule for orgs X and Y
                // while enabled rule R01, with the same types, covers Y adds an error naming Y and
                // R01.
                DynamicObjectCollection duplicateDataList = QueryServiceHelper.query("fbd_comparerule", "id, number," + orgNameProp, new QFilter[]{nonSelfFilter, enableFilter, srcTypeFilter, tarTypeFilter, forEntireOrgFilter, orgFilter});
                // One error is added per returned row, so several overlapping organizations or
                // rules each produce their own message.
                for (DynamicObject duplicateEntry : duplicateDataList) {
                    String ruleNumber = duplicateEntry.getString("number");
                    String orgNumber = duplicateEntry.getString(orgNameProp);
                    addErrorMessage(entity, String.format(ResManager.loadKDString("源单“%1$s”，目标单“%2$s”，组织“%3$s”的匹配规则存在，编码为“%4$s”。", "CompareRuleSaveValidator_3", "tmc-fbd-business", new Object[0]), srcName, tarName, orgNumber, ruleNumber));
                }
            }
        }
    }
}
