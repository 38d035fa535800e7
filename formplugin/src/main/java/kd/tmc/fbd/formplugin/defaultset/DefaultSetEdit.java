/*
 * Edits the default-settings record: a new form switches to the first stored record when one
 * exists, so editing continues on that record. Market lookups are limited to the current row's
 * currency, and trade type lookups exclude long numbers matching a fixed pattern. Trade types must
 * be unique across entrys rows, and currencies unique among subentrys rows. A duplicate trade type
 * is rolled back to its old value, and a duplicate currency is cleared.
 */
package kd.tmc.fbd.formplugin.defaultset;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 默认值设置
 */
public class DefaultSetEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Attaches this plugin to the market and tradetype lookups so beforeF7Select can set their
     * list filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit market = this.getView().getControl("market");
        market.addBeforeF7SelectListener(this);
        BasedataEdit tradetype = this.getView().getControl("tradetype");
        tradetype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads every record of this entity type with only id selected; if any exist, the first is
        // loaded fully and the model switches to its key, otherwise the new blank data stays.
        IBillModel model = (IBillModel)this.getModel();
        DynamicObject[] defaultSets = BusinessDataServiceHelper.load(this.getModel().getDataEntityType().getName(), "id", null);
        if(defaultSets.length > 0)
        {
            String id = defaultSets[0].getString("id");
            DynamicObject defaultSet = BusinessDataServiceHelper.loadSingle(id,this.getModel().getDataEntityType().getName());
            model.load(defaultSet.getPkValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // The market list filter is replaced by one on the currency of the event's row; with no
        // currency there, the list keeps its default filter.
        if (StringUtils.equals(fieldKey, "market")) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", evt.getRow());
            if(EmptyUtil.isNoEmpty(currency))
            {
                QFilter qFilter = new QFilter("currency.id", "=", currency.getLong("id"));
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        } else if (StringUtils.equals(fieldKey, "tradetype")) {
            // Trade type lookups always get a filter that drops records whose longnumber contains
            // the given pattern, replacing any existing list filter.
            QFilter qFilter = new QFilter("longnumber", "not like", "%bIZOPEN%");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取属性名称
        String key = e.getProperty().getName();
        switch (key) {
            case "tradetype":
                // Only the first change set entry is examined; its row index is the edited entrys
                // row, skipped by the duplicate loop below.
                int index = e.getChangeSet()[0].getRowIndex();
                DynamicObject tradeType = (DynamicObject) (e.getChangeSet()[0].getNewValue());
                if (tradeType != null) {
                    DynamicObjectCollection coll = this.getModel().getEntryEntity("entrys");
                    for (int i = 0; i < coll.size(); i++) {
                        // Trade types are compared by id across every row except the edited one.
                        // On a match, the tip is shown and the previous value is restored without a
                        // change event, so an empty old value is not taken for a clearing.
                        if ((i != index) && (coll.get(i).getDynamicObject("tradetype") != null) && (coll.get(i).getDynamicObject("tradetype").getLong("id") == tradeType.getLong("id"))) {
                            getView().showTipNotification(ResManager.loadKDString("%s设置重复。", "DefaultSetEdit_0", "tmc-fbd-formplugin", new Object[]{tradeType.getString("name")}));
                            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "tradetype", e.getChangeSet()[0].getOldValue(), index);
                        }
                    }
                } else {
                    // Clearing a trade type puts the old value back with a plain setValue, which
                    // raises the change again and runs the duplicate check on the restored value;
                    // when the old value was null too, the row stays empty.
                    getModel().setValue("tradetype", e.getChangeSet()[0].getOldValue(), index);
                }
                break;
            case "currency":
                // Only the first change set entry is used, so with several rows changed at once
                // only that row is checked.
                int subRowIndex = e.getChangeSet()[0].getRowIndex();
                DynamicObject currency = (DynamicObject) (e.getChangeSet()[0].getNewValue());
                if (currency != null) {
                    // Currencies are checked for duplicates within the "subentrys" collection.
                    // subRowIndex is the sub-entry row being edited.
                    DynamicObjectCollection coll = (DynamicObjectCollection) getModel().getValue("subentrys");
                    for (int i = 0; i < coll.size(); i++) {
                        if ((i != subRowIndex) && (coll.get(i).getDynamicObject("currency") != null) && (coll.get(i).getDynamicObject("currency").getLong("id") == currency.getLong("id"))) {
                            getView().showTipNotification(ResManager.loadKDString("%s设置重复。", "DefaultSetEdit_0", "tmc-fbd-formplugin", new Object[]{currency.getString("number")}));
                            // A duplicate is set to null, which re-enters this handler with a null
                            // new value and ends there. Example: with USD in sub-row 0, choosing
                            // USD in sub-row 2 shows the tip with the currency number and empties
                            // sub-row 2.
                            getModel().setValue("currency", null, subRowIndex);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }
}
