/*
 * Turns customers, suppliers and financial institutions picked on the import form into new
 * counterparty objects once the "confirm" operation succeeds. Each picked row is converted by
 * setCounterPartyDataInfo into one object with the matching party type. Every number is then
 * checked against saved counterparty records. The list goes back to the parent form, which saves
 * it, and the window closes only when no number already exists.
 */
package kd.tmc.fbd.formplugin.counterparty;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbd.common.enums.PartyTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class CounterpartyImportEdit extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Runs only after a successful "confirm", so a failed confirm leaves the form open with
        // nothing built.
        if("confirm".equals(operateKey) && opResult.isSuccess()){
            IDataModel model = this.getModel();
            List<DynamicObject> lst = new ArrayList<>();
            DynamicObjectCollection customerColl = (DynamicObjectCollection) model.getValue("customer");
            setCounterPartyDataInfo(lst, customerColl,
                    PartyTypeEnum.bd_customer.getValue());
            DynamicObjectCollection supplierColl = (DynamicObjectCollection) model.getValue("supplier");
            setCounterPartyDataInfo(lst, supplierColl,
                    PartyTypeEnum.bd_supplier.getValue());
            DynamicObjectCollection finorginfoColl = (DynamicObjectCollection) model.getValue("finorginfo");
            setCounterPartyDataInfo(lst, finorginfoColl,
                    PartyTypeEnum.bd_finorginfo.getValue());
            //在父窗口保存，检查编码重复
            boolean close = true;
            for (int i = 0; i < lst.size(); i++) {
                DynamicObject info = lst.get(i);
                String number = info.getString("number");
                QFilter filters = new QFilter("number", "=", number);
                boolean isExists = TmcDataServiceHelper.exists("tbd_counterparty", filters.toArray());
                if(isExists) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s交易对手编码已存在，请修改。",
                            "CounterpartyImportEdit_0", "tmc-fbd-formplugin", number+"："));
                    close = false;
                }
            }
            // With nothing returned the window stays open, so the picks can be changed and
            // confirmed again.
            if(close) {
                this.getView().returnDataToParent(lst);
                this.getView().close();
            }
        }
    }

    //把基础资料的字段取出来格式化成交易对手的数据对象
    private void setCounterPartyDataInfo(List<DynamicObject> lst,DynamicObjectCollection collection, String partyType) {
        for (DynamicObject collectionRow : collection) {
            DynamicObject info = collectionRow.getDynamicObject("fbasedataid");
            DynamicObject counterParty = TmcDataServiceHelper.newDynamicObject("tbd_counterparty");
            counterParty.set("number", info.getString("number"));
            counterParty.set("name", info.getString("name"));
            counterParty.set("partytype", partyType);
            // New objects are created with status "C", the current user as creator and the current
            // time, and "source" is set to "import". The list form checks that "source" value to
            // refuse copying these records.
            counterParty.set("status", "C");
            counterParty.set("creator", RequestContext.get().getCurrUserId());
            counterParty.set("enable", 1);//默认生效
            counterParty.set("createtime",DateUtils.getCurrentTime());
            if(PartyTypeEnum.bd_finorginfo.getValue().equals(partyType)){
                //若为金融机构，拿当前登陆用户的业务组织，其他类型拿基础资料上的业务组织
                long userOrgId = RequestContext.get().getOrgId();
                DynamicObject orgInfo = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(userOrgId),
                        "bos_org");
                counterParty.set("org", orgInfo);
            }else {
                // Customers and suppliers keep the organization of their own base record.
                counterParty.set("org", info.getDynamicObject("org"));
            }
            counterParty.set("party", info.getLong("id"));//参与方
            counterParty.set("source", "import");//来源
            lst.add(counterParty);
        }
    }
}
