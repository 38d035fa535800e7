// Stand-in of the platform's form operation: the source of the operation events of a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
