/*
 * Edits a pricing rule, guards its default-rule flag and links the forex quote field to its own
 * form. When defaultrule changes, a query over md_pricerule checks whether another record is
 * already marked as default. If one is, a confirm dialog asks whether to move the flag here, and
 * choosing Cancel clears the flag again in confirmCallBack. Viewing the detail of the forexquote
 * field opens the quote record read-only in a new main tab instead of the standard detail view.
 */
package kd.tmc.fbd.formplugin.pricerule;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class PriceRuleEdit extends AbstractBasePlugIn {
    private static final String KEY_DEFAULTRULE = "key_defaultrule";
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit forexquote = this.getView().getControl("forexquote");
        // The control may not be on the form, so the listener is attached only when it is found.
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch(propName) {
            case "defaultrule":
                // The id filter leaves out the record being edited, so a rule that is already the
                // default is not counted against itself.
                boolean exists = TmcDataServiceHelper.exists("md_pricerule", new QFilter[]{
                        new QFilter("defaultrule", "=", Boolean.TRUE),
                        new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())});
                // The prompt appears only when the flag is switched on while some other stored rule
                // already has it. Switching it off never prompts.
                if (exists && this.getModel().getValue("defaultrule").equals(true)){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_DEFAULTRULE, this);
                    this.getView().showConfirm(ResManager.loadKDString("已经设置过默认定价规则，是否更改当前定价规则为默认定价规则？",
                            "PriceRuleEdit_0", "tmc-fbd-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
                }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if(e.getCallBackId().equals(KEY_DEFAULTRULE)){
            int result = e.getResult().getValue();
            // Only Cancel acts. On OK the flag stays on here, and nothing in this plugin clears it
            // on the other rule. Setting it to false cannot prompt again, because the prompt needs
            // a true value.
            if (result ==  MessageBoxResult.Cancel.getValue()) {
                this.getModel().setValue("defaultrule", false);
            }
        }
    }

    private void beforeF7ViewDetail(final BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if("forexquote".equals(key)){
            // Cancelling stops the default detail view, so only the md_forexquote form below
            // opens, in view status with the same primary key.
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
