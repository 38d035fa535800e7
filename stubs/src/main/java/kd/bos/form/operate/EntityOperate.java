// Stand-in of the platform's operation of a form bound to an entity.
package kd.bos.form.operate;

public class EntityOperate extends FormOperate {

    public EntityOperate(String operateKey) {
        super(operateKey);
    }
}
