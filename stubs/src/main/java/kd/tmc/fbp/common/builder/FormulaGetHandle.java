// Stand-in of the foundation library's formula evaluator: runs a formula (a condition or a value,
// in JEXL syntax: amount > 100 && currency.number == 'CNY') on a bill's fields, handed on to
// Apache Commons JEXL. A reference field reads on into the referenced record.
package kd.tmc.fbp.common.builder;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FormulaGetHandle<T> {

    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false)
        .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.dataentity.entity.*")).create();

    private final String formula;
    private final T defaultValue;

    /** The context names the entity; the fields come with each bill. */
    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /**
     * The formula's value on the bill: the fields it names are the bill's fields among
     * fldProperties, then the given variables (may be null). Without a formula, the default.
     */
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject bill,
                                 Map<String, Object> variables) {
        if (formula == null || formula.trim().isEmpty()) {
            return defaultValue;
        }
        JexlContext fields = new JexlContext() {
            @Override
            public Object get(String name) {
                return fldProperties.containsKey(name) ? bill.get(name) : variables == null ? null : variables.get(name);
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException("a formula does not change the bill: " + name);
            }

            @Override
            public boolean has(String name) {
                return fldProperties.containsKey(name) || variables != null && variables.containsKey(name);
            }
        };
        return ENGINE.createExpression(formula).evaluate(fields);
    }
}
