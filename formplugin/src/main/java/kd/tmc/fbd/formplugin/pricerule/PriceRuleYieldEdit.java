/*
 * Edits a pricing rule's yield curve entry and keeps it in step with the allowed markets. Changing
 * the markets field rebuilds the yield entry: rows for removed or empty markets are deleted, and
 * each newly added market gets one discount row and one reference row. Picking a curve copies its
 * bootstrap, interptype and bonddealtype values into that row. The curve picker shows only curves
 * in the row market's currency. Viewing a curve's detail opens it read-only in a new main tab.
 */
package kd.tmc.fbd.formplugin.pricerule;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PriceRuleYieldEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "markets":
                this.changeByCurMkt();
                break;
            case "yields":
                // Only the first change in the set is used; its row index tells which yield row
                // receives the copied values.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                // Clearing the curve leaves the three copied values as they were.
                if(EmptyUtil.isNoEmpty(e.getChangeSet()[0].getNewValue())){
                    DynamicObject yield = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    this.getModel().setValue("bootstrap",yield.get("bootstrap"),rowIndex);
                    this.getModel().setValue("interpolation",yield.get("interptype"),rowIndex);
                    this.getModel().setValue("swpbndmethod",yield.get("bonddealtype"),rowIndex);
                }
                break;
        }
    }

    /**
     * 允许的交易市场变更时，同步收益率曲线分录
     */
    private void changeByCurMkt() {
        // The markets field holds multi-select base data rows whose fbasedataid points to the
        // market, so the ids are collected from there.
        Set<Long> markIds = new HashSet<>();
        DynamicObjectCollection markets = (DynamicObjectCollection) this.getModel().getValue("markets");
        for(DynamicObject market : markets){
            markIds.add(market.getDynamicObject("fbasedataid").getLong("id"));
        }

//        删除已不存在的交易市场对应的分录
        Set<Long> existMarkIds = new HashSet<>();
        DynamicObjectCollection yieldColl = this.getModel().getEntryEntity("yield");
        // Walks backwards so that deleting row i does not shift the indexes still to be visited.
        for(int i = yieldColl.size()-1;i >= 0; i-- ){
            if(EmptyUtil.isNoEmpty(yieldColl.get(i).getDynamicObject("market"))){
                Long id = yieldColl.get(i).getDynamicObject("market").getLong("id");
                if(!markIds.contains(id)){
                    this.getModel().deleteEntryRow("yield",i);
                }else{
                    existMarkIds.add(id);
                }
            }else{
                // Rows with no market are always removed.
                this.getModel().deleteEntryRow("yield",i);
            }
        }

//        处理新增部分  每个市场 增加两个行，默认分别新增 贴现和 参考的
        for(DynamicObject market : markets) {
            DynamicObject curmktInfo  = (DynamicObject) market.get("fbasedataid");
            if(!existMarkIds.contains(curmktInfo.getLong("id"))){
                // The two new row indexes come back in order: the first row gets the disc type and
                // the second gets ref.
                int[] rowIndexs = this.getModel().batchCreateNewEntryRow("yield",2);
                int firstIndex = rowIndexs[0];
                int secondIndex = rowIndexs[1];
                this.getModel().setValue("market",curmktInfo,firstIndex);
                this.getModel().setValue("type", YieldTypeEnum.disc.getValue(),firstIndex);

                this.getModel().setValue("market",curmktInfo,secondIndex);
                this.getModel().setValue("type", YieldTypeEnum.ref.getValue(),secondIndex);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if(StringUtils.equals(key,"yields")){
            // The market is read from the same row as the curve being picked, so each row's picker
            // depends on its own market.
            DynamicObject market = (DynamicObject) this.getModel().getValue("market",evt.getRow());
            // Throwing here blocks the selection and shows the message asking the user to pick a
            // market first.
            if(EmptyUtil.isEmpty(market)){
                throw new KDBizException(ResManager.loadKDString("请选择市场。", "PriceRuleYieldEdit_0", "tmc-fbd-formplugin",
                        new Object[0]));
            }
            DynamicObject currency = market.getDynamicObject("currency");
            // Curves are limited to those whose currency id equals the primary key of the row
            // market's currency.
            QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid yieldGrid = this.getView().getControl("yield");
        List<Control> controls = yieldGrid.getControls();
        // The listener goes on the fourth control of the yield grid by position, so reordering the
        // grid's controls changes which field it is attached to; beforeF7Select acts only when the
        // property is yields.
        BasedataEdit control = (BasedataEdit)controls.get(3);
        control.addBeforeF7SelectListener(this);
        BasedataEdit yieldCurve = this.getView().getControl("yields");
        // The detail listener is attached only if the yields control is found.
        Optional.ofNullable(yieldCurve).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    private void beforeF7ViewDetail(final BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if("yields".equals(key)){
            // The standard detail view is cancelled, and md_yieldline opens in view status for the
            // same primary key.
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_yieldline");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
