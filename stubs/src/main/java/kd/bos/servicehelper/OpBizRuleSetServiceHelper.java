// Stand-in of the platform's operation rule sets: a rule set is a bos_opbizruleset record of the
// store (entitynumber, rulekey, operations as a comma-separated text).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetServiceHelper {

    private static final String ENTITY = "bos_opbizruleset";

    private OpBizRuleSetServiceHelper() {
    }

    public static void saveOpBizRuleSet(String entityNumber, String ruleKey, List<String> operations) {
        DynamicObject ruleSet = BusinessDataServiceHelper.loadSingle(ENTITY, "id", filters(entityNumber, ruleKey));
        if (ruleSet == null) {
            ruleSet = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            ruleSet.set("entitynumber", entityNumber);
            ruleSet.set("rulekey", ruleKey);
        }
        ruleSet.set("operations", String.join(",", operations));
        SaveServiceHelper.save(new DynamicObject[]{ruleSet});
    }

    public static void deleteOpBizRuleSet(String entityNumber, String ruleKey) {
        DeleteServiceHelper.delete(ENTITY, filters(entityNumber, ruleKey));
    }

    private static QFilter[] filters(String entityNumber, String ruleKey) {
        return new QFilter("entitynumber", "=", entityNumber).and("rulekey", "=", ruleKey).toArray();
    }
}
