/*
 * Drives the edit form of an investment model. It switches fields between mandatory, optional,
 * visible, enabled and cleared as the currency rule, rate type, profit type, interest calculation
 * method and investment variety change. afterBindData runs each handler once so the stored record
 * sets the initial form state, and propertyChanged reruns only the handler for the changed field.
 * A record already referenced elsewhere turns read-only on load and skips the basis refresh, and
 * the combo options for basis and rate type are rebuilt from the calculation method and the
 * variety's investment type.
 */
package kd.tmc.fbd.formplugin.investmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbd.common.enums.CurrencyRuleEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.RoundRuleEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.helper.IntcalMethodChgHelper;

public class InvestModelEdit extends AbstractBasePlugIn {

    /**
     * The seven interest calculation fields that the share profit type hides, makes optional and
     * clears together.
     */
    private static final String[] EFFECTPROPS = {"basis", "intheadtailrule", "intcalmethod", "introundrule", "ratetype","rateadjustmethod","effectrule"};


    /**
     * 根据存量数据初始化利息计算规则、计息基准、计息头尾规则
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters: profitTypeChgEvt fills defaults such as intcalmethod before
        // intcalMethodChgEvt(true) reads it to build the basis options.
        this.interestTypeChgEvt();
        //币种规则变更事件
        this.currencyRuleChgEvt();
        //收益类型变更事件
        this.profitTypeChgEvt();
        this.intcalMethodChgEvt(true);

        this.initInterestTypeEnum();

        this.investvarietiesChgEvt();
    }

    /**
     * 查看单据是否被引用过，如果被引用过，则不允许修改计息规则
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Checked on every load of an existing record, whether or not any field changes.
        this.checkBaseDateRefrence();
    }

    /**
     * 检验单据是否被引用，被引用则变为查看状态，并隐藏删除、保存按钮
     */
    private void checkBaseDateRefrence() {
        // The reference check uses the entity type name and the record's primary key.
        boolean refrenced = BaseDataRefrenceHelper.isRefrenced(getModel().getDataEntity().getDataEntityType().getName(), getModel().getDataEntity().getPkValue());
        if (refrenced) {
            //修改不了其他属性了，直接变为不可编辑状态
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().setVisible(false, new String[]{"bar_delete", "bar_save"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "currencyrule" :
                this.currencyRuleChgEvt();
                break;
            case "ratetype" :
                this.interestTypeChgEvt();
                break;
            case "profittype" :
                //收益类型变更事件
                this.profitTypeChgEvt();
                break;
            case "intcalmethod" :
                this.intcalMethodChgEvt(false);
                break;
            case "investvarieties":
                // A new variety clears intcalmethod and basis without firing their change events,
                // so intcalMethodChgEvt does not run here. The rate type options are then rebuilt
                // for the new variety's investment type.
                TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), getModel(),
                        new String[] {"intcalmethod", "basis"});
                this.investvarietiesChgEvt();
                this.initInterestTypeEnum();
                break;
            default:
                break;
        }
    }

    /**
     * 若币种规则中选中“指定币种”,则币种填写必录，“非指定币种”则币种非必录，并清除币种值
     */
    private void currencyRuleChgEvt() {
        String currencyRule = (String) getModel().getValue("currencyrule");
        // Any value other than the assign-currency one, empty included, makes currency optional
        // and clears it through setValue.
        if (StringUtils.equals(CurrencyRuleEnum.ASSIGNCURRENCY.getValue(), currencyRule)) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"currency"});
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"currency"});
            getModel().setValue("currency", null);
        }
    }

    /**
     * 利率类型为浮动则设置利率调整方式必录, 否则非必录并清空
     * @see InterestTypeEnum
     */
    private void interestTypeChgEvt() {
        String interestType = (String)getModel().getValue("ratetype");
        if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), interestType)) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"rateadjustmethod"});
           // Only a float rate enables rateresetdays; any other rate type disables and empties it.
           this.getView().setEnable(Boolean.TRUE,new String[]{"rateresetdays"});
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"rateadjustmethod"});
            // rateadjustmethod is cleared without a data-changed event, while rateresetdays below
            // is cleared through an ordinary setValue.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(),"rateadjustmethod",null);
            this.getView().setEnable(Boolean.FALSE,new String[]{"rateresetdays"});
            this.getModel().setValue("rateresetdays",null);
        }
    }

    /**
     * 根据收益类型变更计息规则中的属性
     */
    private void profitTypeChgEvt() {
        IDataModel model = getModel();
        String profitType = (String) model.getValue("profittype");
        boolean isShare = StringUtils.equals(profitType, "share");
        // isShare is true for "share". In that case the calculation fields are neither
        // mandatory nor visible.
        TmcViewInputHelper.registerMustInput(getView(), !isShare, EFFECTPROPS);
        TmcViewInputHelper.registerVisibleStatus(getView(), EFFECTPROPS, !isShare);
        // rateresetdays follows the same visibility but is not in EFFECTPROPS, so it is neither
        // made mandatory nor cleared here.
        TmcViewInputHelper.registerVisibleStatus(getView(), new String[] { "rateresetdays" }, !isShare);

        //收益类型为share时清空计息规则，否则为空的属性设置默认值
        if (isShare) {
            for (String propName : EFFECTPROPS) {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), propName, null);
            }
        } else {
            this.setIfAbsent("basis", BasisEnum.Actual_actual.getValue());
            this.setIfAbsent("intheadtailrule", IntHTRuleEnum.headnotail.getValue());
            this.setIfAbsent("intcalmethod", IntCalMethodEnum.totalcallint.getValue());
            this.setIfAbsent("introundrule", RoundRuleEnum.rounded.getValue());
            this.setIfAbsent("ratetype", "fixed");
            this.setIfAbsent("effectrule", "iousintdate");
        }
    }

    /**
     * 计息方式变更，根据计息方式筛选计息基准
     * @param onBind true when the form binds its data, which keeps a basis the method allows
     */
    private void intcalMethodChgEvt(boolean onBind) {
        DynamicObject inverstModel = getModel().getDataEntity();
        Long pkValue = (Long) inverstModel.getPkValue();
        boolean refrenced = BaseDataRefrenceHelper.isRefrenced(getModel().getDataEntity().getDataEntityType().getName(), pkValue);
        // A referenced record with a non-zero key keeps its basis options and value untouched; a
        // new record with key 0 always continues.
        if (refrenced && pkValue!=0) {
            return;
        }
        String intcalMethod = (String) getModel().getValue("intcalmethod");
        String billStatus = (String) getModel().getValue("status");
        ComboEdit basis = this.getControl("basis");

        // Nothing changes when the form has no basis control or no calculation method is set.
        if (basis == null || EmptyUtil.isEmpty(intcalMethod)) {
            return;
        }

        // The allowed basis options depend on both the calculation method and the record status.
        List<ComboItem> comboItems = IntcalMethodChgHelper.getBasisComboItem(intcalMethod, billStatus);

        basis.setComboItems(comboItems);

        // A changed method resets the basis to the first allowed option. On bind the stored basis
        // stays when the method allows it.
        Object basisValue = getModel().getValue("basis");
        // For example, on bind with a stored basis that appears among the new options, the value
        // stays. After a user changes the method, or on bind with a basis that is not offered,
        // basis becomes the first option. An empty option list leaves basis as it is.
        if (EmptyUtil.isNoEmpty(comboItems)
                && !(onBind && comboItems.stream().anyMatch(item -> item.getValue().equals(basisValue)))) {
            getModel().setValue("basis", comboItems.get(0).getValue());
        }
    }

    /**
     * 持仓品种变更事件
     */
    private void investvarietiesChgEvt() {
        boolean hasVariety = EmptyUtil.isNoEmpty(getModel().getValue("investvarieties"));
        // intcalmethod and basis are shown only while a variety is chosen.
        TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"intcalmethod","basis"}, hasVariety);
    }

    /**
     * Writes the value only when the field is empty, without a data-changed event, so an existing
     * value wins over the default.
     */
    private void setIfAbsent(String propName, Object value) {
        if (EmptyUtil.isEmpty(getModel().getValue(propName))) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), propName, value);
        }
    }



    private void initInterestTypeEnum() {
        // Fixed and float options are always offered. The range option is added only when
        // InvestTypeEnum.isStructure accepts the variety's investment type; with no variety that
        // type is empty.
        List<ComboItem> comboItems = new ArrayList<>(8);
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(InterestTypeEnum.FIXED.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("固定收益", "InvestModelEdit_1", "tmc-fbd-formplugin")));
        comboItems.add(comboItem);
        comboItem = new ComboItem();
        comboItem.setValue(InterestTypeEnum.FLOAT.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("浮动收益", "InvestModelEdit_2", "tmc-fbd-formplugin")));
        comboItems.add(comboItem);
        String investType = Optional.ofNullable((DynamicObject)this.getModel().getValue("investvarieties")).
                map(r -> r.getString("investtype")).orElse("");
        if (InvestTypeEnum.isStructure(investType)) {
            comboItem = new ComboItem();
            comboItem.setValue(InterestTypeEnum.RANGE.getValue());
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("区间收益", "InvestModelEdit_3", "tmc-fbd-formplugin")));
            comboItems.add(comboItem);
        }
        ComboEdit rateType = this.getControl("ratetype");
        // Replaces the ratetype options outright, so earlier options, range included, disappear
        // when the variety changes.
        rateType.setComboItems(comboItems);
    }
}
