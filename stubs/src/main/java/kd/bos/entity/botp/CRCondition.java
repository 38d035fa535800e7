// Stand-in of the platform's condition of a rule: a formula expression over the fields of a
// bill (in the syntax the stand-in's formula engine reads) and its description for the user, or
// the rows of a filter grid; exprTran is the expression as the condition dialog translated it.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private String expression;
    private String exprDesc;
    private String exprTran;
    private FilterCondition filterCondition;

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

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The formula to run on bills of the entity: the expression, or "" when there is none. */
    public String buildFullFormula(MainEntityType entityType) {
        return expression == null ? "" : expression.trim();
    }
}
