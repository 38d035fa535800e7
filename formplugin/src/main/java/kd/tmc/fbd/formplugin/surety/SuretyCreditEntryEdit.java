/*
 * Bill plugin that fills the read-only credit columns of each entry_credit row (currency, total
 * amount, available amount) from the credit bill the row references, both when the bill is bound
 * and whenever a credit bill is picked.
 */
package kd.tmc.fbd.formplugin.surety;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyCreditEntryEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        // The dirty flag is saved and restored so that filling display columns on load does not
        // mark the bill as changed.
        boolean dataChanged = getModel().getDataChanged();
        setEntryField();
        getModel().setDataChanged(dataChanged);
    }

    /**
     * 给分录设置值
     */
    private void setEntryField(){
        int entryRowCount = this.getModel().getEntryRowCount("entry_credit");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject credit = (DynamicObject) getModel().getValue("creditbillid",i);
            // Rows with no credit bill keep whatever values their columns already hold.
            if (EmptyUtil.isEmpty(credit)) continue;

            getModel().setValue("creditlmcurrency", credit.getDynamicObject("currency"),i);
            getModel().setValue("credittotalamt", credit.getBigDecimal("totalamt"),i);
            getModel().setValue("creditavalamt", credit.getBigDecimal("avaramt"),i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldName = evt.getProperty().getName();
        switch (fieldName){
            case "creditbillid":
                // A change in any row refreshes every row, not only the changed one.
                setEntryField();
                break;
            default:
                break;
        }
    }

}
