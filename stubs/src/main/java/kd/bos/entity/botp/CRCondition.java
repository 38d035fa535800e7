// Stand-in of the platform's condition of a rule: a formula expression over the fields of a
// bill (in the syntax the stand-in's formula engine reads) and its description for the user.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {

    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** The formula to run on bills of the entity: the expression, or "" when there is none. */
    public String buildFullFormula(MainEntityType entityType) {
        return expression == null ? "" : expression.trim();
    }
}
