// Stand-in of the foundation library's compare rule: a source field, a relation (CompareRuleEnum)
// and a target field, the extra value DIFF needs, and whether empty values match (one row's, or
// every row's).
package kd.tmc.fbp.common.compare.api.bean;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.compare.config.CompareRuleEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CompareRuleConfigBean {

    private String srcProp;
    private String srcPropName;
    private String tarProp;
    private String tarPropName;
    private String relation;
    private String extraVal;
    private boolean nullMatch;
    private Boolean allNullMatch;

    /** Refuses a rule without both fields or a known relation, or a DIFF without a number. */
    public void validate() {
        CompareRuleEnum rule = CompareRuleEnum.fromVal(relation);
        if (EmptyUtil.isEmpty(srcProp) || EmptyUtil.isEmpty(tarProp) || rule == null) {
            throw new KDBizException(ResManager.loadKDString("比对规则须填写源单字段、比较关系和目标单字段。",
                "CompareRuleConfigBean_0", "tmc-fbp-common"));
        }
        if (rule == CompareRuleEnum.DIFF && !isNumber(extraVal)) {
            throw new KDBizException(ResManager.loadKDString("差额比较的额外值须为不小于零的数字。",
                "CompareRuleConfigBean_1", "tmc-fbp-common"));
        }
    }

    private static boolean isNumber(String text) {
        try {
            return text != null && new BigDecimal(text.trim()).signum() >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The rules as the user reads them, one a line: source relation target [extra value]. */
    public static String printList(List<CompareRuleConfigBean> rules) {
        return rules.stream().map(rule -> {
            CompareRuleEnum relation = CompareRuleEnum.fromVal(rule.relation);
            String line = String.format("%s %s %s", rule.srcPropName == null ? rule.srcProp : rule.srcPropName,
                relation == null ? rule.relation : relation.getName(), rule.tarPropName == null ? rule.tarProp : rule.tarPropName);
            return relation == CompareRuleEnum.DIFF ? line + " " + rule.extraVal : line;
        }).collect(Collectors.joining("\n"));
    }

    public String getSrcProp() {
        return srcProp;
    }

    public void setSrcProp(String srcProp) {
        this.srcProp = srcProp;
    }

    public String getSrcPropName() {
        return srcPropName;
    }

    public void setSrcPropName(String srcPropName) {
        this.srcPropName = srcPropName;
    }

    public String getTarProp() {
        return tarProp;
    }

    public void setTarProp(String tarProp) {
        this.tarProp = tarProp;
    }

    public String getTarPropName() {
        return tarPropName;
    }

    public void setTarPropName(String tarPropName) {
        this.tarPropName = tarPropName;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getExtraVal() {
        return extraVal;
    }

    public void setExtraVal(String extraVal) {
        this.extraVal = extraVal;
    }

    public boolean isNullMatch() {
        return nullMatch;
    }

    public void setNullMatch(boolean nullMatch) {
        this.nullMatch = nullMatch;
    }

    public Boolean isAllNullMatch() {
        return allNullMatch;
    }

    public void setAllNullMatch(Boolean allNullMatch) {
        this.allNullMatch = allNullMatch;
    }
}
