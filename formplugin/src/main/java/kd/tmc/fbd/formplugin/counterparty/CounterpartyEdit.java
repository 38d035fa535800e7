/*
 * Sets up the counterparty edit form. A new record gets the current user's organization, and its
 * party-type combo is limited to two items, exchange and other. When data is bound, hand-added
 * records ("handadd") get the same two-item list, and records from any other source make the
 * "party" field mandatory.
 */
package kd.tmc.fbd.formplugin.counterparty;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbd.common.enums.PartyTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

public class CounterpartyEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Long userOrgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", userOrgId);
        setPartyType();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String source = (String) this.getModel().getValue("source");
        if("handadd".equals(source)){//手工创建下拉框显示
            setPartyType();
        }else {//非手工创建下拉框隐藏后，没有明细数据必录
            TmcViewInputHelper.registerMustInput(this.getView(), true,
                    new String[]{"party"});
        }
    }

    /**
     * Replaces the items of the "partytype" control with the exchange item and then the other
     * item, each taking its caption and value from PartyTypeEnum.
     */
    private void setPartyType(){
        List<ComboItem> comboItems = new ArrayList<>();
        ItemClassTypeEdit partytype = this.getControl("partytype");
        //交易所-tbd_bourse
        ComboItem bourseCI = new ComboItem();
        bourseCI.setCaption(new LocaleString(PartyTypeEnum.tbd_bourse.getName()));
        bourseCI.setValue(PartyTypeEnum.tbd_bourse.getValue());
        comboItems.add(bourseCI);
        //其他-fbd_other
        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(PartyTypeEnum.fbd_other.getName()));
        otherCI.setValue(PartyTypeEnum.fbd_other.getValue());
        comboItems.add(otherCI);
        partytype.setComboItems(comboItems);
    }
}
