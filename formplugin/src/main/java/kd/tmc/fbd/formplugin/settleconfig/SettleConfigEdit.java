/*
 * Keeps the organization, bank account and currency choices consistent on the settlement
 * configuration edit form. registerListener hooks this class into the F7 pickers of org,
 * bankaccount and currencycol. beforeF7Select then narrows or blocks each picker using the values
 * already on the model, so the user must pick org and counterparty before an account, and an
 * account before a currency. propertyChanged keeps the later fields in step: changing org,
 * counterparty or settle type clears the bank account, and a bank account change refills or clears
 * the currency.
 */
package kd.tmc.fbd.formplugin.settleconfig;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SettleConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // These three controls must be registered here for beforeF7Select to run for them; other
        // basedata fields open their pickers without this filtering.
        super.registerListener(e);
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit bankAccountEdit = this.getView().getControl("bankaccount");
        bankAccountEdit.addBeforeF7SelectListener(this);
        BasedataEdit currencyEdit = this.getView().getControl("currencycol");
        currencyEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName){
            case "org":
            case "counterparty":
            case "settletype":
                // A previously chosen account may no longer meet the org and settle-type filter
                // built in beforeF7Select, so it is dropped and must be picked again.
                this.getModel().setValue("bankaccount",null);
                break;
            case "bankaccount":
                DynamicObject bankAccount = (DynamicObject) getModel().getValue("bankaccount");
                // An empty account leaves nothing to take currencies from, so the currency is
                // cleared as well.
                if(EmptyUtil.isNoEmpty(bankAccount)){
                    DynamicObjectCollection currencyCol  = bankAccount.getDynamicObjectCollection("currency");
                    // Only a single-currency account fills the currency automatically; for an
                    // account holding, say, two currencies the field is cleared and the user picks
                    // one of them through the filtered currency picker.
                    if(currencyCol.size() == 1){
                        this.getModel().setValue("currencycol",currencyCol);
                    }else {
                        this.getModel().setValue("currencycol",null);
                    }
                }else {
                    this.getModel().setValue("currencycol",null);
                }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String propName = args.getProperty().getName();
        if(propName.equals("org")){
            // The org picker is limited to the organization ids the helper returns for the current
            // user, this app, this entity and the given permission item.
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId,this.getModel().getDataEntityType().getName(),"47150e89000000ac");
            QFilter filter = new QFilter("id", QCP.in,comIdList);
            ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if(propName.equals("bankaccount")){
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject counterParty = (DynamicObject) getModel().getValue("counterparty");
            // A missing org or counterparty cancels the picker and shows a tip, because the
            // account filter below is built from the chosen org.
            if(EmptyUtil.isAnyoneEmpty(org, counterParty)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择交易主体、交易对手。", "SettleConfigEdit_0", "tmc-fbd-formplugin"));
            }else {
                QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(((DynamicObject) getModel().getValue("org")).getLong("id"));
                QFilter filter_status = new QFilter("acctstatus",QCP.equals, "normal");
                QFilter filter_type = new QFilter("finorgtype",QCP.not_equals, "1"); //过滤掉结算中心
                // Combined filter: accounts usable by the chosen org whose status is normal and
                // whose institution type is not the settlement centre.
                qFilter.and(filter_status).and(filter_type);
                DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
                // With a settle type set, an account qualifies if its restricted settlement types
                // include that type or it has no restriction; with no settle type set, the settle
                // type imposes no limit.
                if(EmptyUtil.isNoEmpty(settleType)){
                    QFilter filter_settleType = new QFilter("settlementtype.fbasedataid",QCP.in,settleType.getLong("id"));
                    filter_settleType = filter_settleType.or(QFilter.isNull("settlementtype.fbasedataid")); // 或未限定结算方式的
                    qFilter.and(filter_settleType);
                }
                ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
        if(propName.equals("currencycol")){
            DynamicObject bankAccount = (DynamicObject) getModel().getValue("bankaccount");
            // Without an account there is no currency list to filter by, so the picker is
            // cancelled with a tip.
            if(EmptyUtil.isEmpty(bankAccount)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择我方银行账号。", "SettleConfigEdit_1", "tmc-fbd-formplugin"));
            }else {
                DynamicObjectCollection currencyCol  = bankAccount.getDynamicObjectCollection("currency");
                // Collects the account's currency ids so the currency picker offers only
                // currencies that the chosen account holds.
                Set<Long> ids = new HashSet(currencyCol.size());
                for(DynamicObject currency : currencyCol){
                    ids.add(currency.getLong("fbasedataid_id"));
                }
                QFilter filter = new QFilter("id",QCP.in,ids);
                ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }
}
