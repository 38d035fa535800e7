/*
 * Turns the "beforeaudit" operation into a confirmation step for the change bill. That operation
 * is cancelled every time and a Yes/No box is shown instead. Only a Yes answer, matched through
 * the callback id audit_confirm, starts the separate "audit" operation from confirmCallBack.
 */
package kd.tmc.fbd.formplugin.companyprop;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 变更单表单插件
 */
public class ChangeBillEdit extends AbstractFormPlugin {
    private static final String AUDIT_CONFIRM_KEY = "audit_confirm";
    private static final String AUDIT_OP = "audit";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // The real audit runs under a different key, so invoking it from the callback does not
        // come back here and ask again.
        if("beforeaudit".equals(operateKey)){
            getView().showConfirm(ResManager.loadKDString("审核后，资金组织管理属性变更即生效，原信息将生成历史版本记录，不能“反审核”，是否继续？", "ChangeBillEdit_0", "tmc-fbd-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(AUDIT_CONFIRM_KEY, this));
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The id check ignores replies from any other confirm box. A No answer, or any result
        // other than Yes, leaves the bill unaudited.
        if(StringUtils.equals(AUDIT_CONFIRM_KEY,evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes){
            this.getView().invokeOperation(AUDIT_OP);
        }
    }

}
