// Stand-in of the platform's code rule: a stored bos_coderule record and the entity it numbers.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String number;
    private final String bizObjectId;

    public CodeRuleInfo(String number, String bizObjectId) {
        this.number = number;
        this.bizObjectId = bizObjectId;
    }
}
