// Stand-in of the platform's code-rule service: the code rules are bos_coderule records of the
// stand-in's store, each naming the entity it numbers in bizobject.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {

    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityId) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("bos_coderule", "number",
            new QFilter("bizobject", "=", entityId).toArray())) {
            rules.add(new CodeRuleInfo(rule.getString("number"), entityId));
        }
        return rules;
    }
}
