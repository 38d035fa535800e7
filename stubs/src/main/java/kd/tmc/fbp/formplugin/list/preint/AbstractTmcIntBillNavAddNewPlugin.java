// Stand-in of the foundation library's interest navigation dialog: opened with the chosen bills
// (custom parameter <billPropName>, serialized), it keeps their ids in the page cache under the
// same name; OK (btnok) calculates the bills' interest, keeps the result's JSON in the page
// cache (calcIntResult) and returns the navigation map as JSON, or tips that there is none.
package kd.tmc.fbp.formplugin.list.preint;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Json;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public abstract class AbstractTmcIntBillNavAddNewPlugin extends AbstractFormPlugin {

    protected abstract List<Object> beforeCalcInterest(TmcNavAddNewBillParam navAddNewBillParam);

    protected abstract Map<Object, IntBillInfo> calcInterest(TmcNavAddNewBillParam navAddNewBillParam,
                                                             List<Object> billIds);

    protected abstract TmcNavAddNewBillParam getNavAddNewBillParam();

    protected abstract Map<String, Object> getNavFilterMap();

    public abstract String getNonIntDataTip();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TmcNavAddNewBillParam param = getNavAddNewBillParam();
        String bills = getView().getFormShowParameter().getCustomParam(param.getBillPropName());
        if (bills != null) {
            List<Object> ids = new ArrayList<>();
            for (Object bill : DynamicObjectSerializeUtil.deserialize(bills,
                EntityMetadataCache.getDataEntityType(param.getBillEntityName()))) {
                ids.add(((DynamicObject) bill).getPkValue());
            }
            getPageCache().put(param.getBillPropName(), SerializationUtils.toJsonString(ids));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        TmcNavAddNewBillParam param = getNavAddNewBillParam();
        Map<Object, IntBillInfo> result = calcInterest(param, beforeCalcInterest(param));
        if (result.isEmpty()) {
            getView().showTipNotification(getNonIntDataTip());
            return;
        }
        getPageCache().put("calcIntResult", SerializationUtils.toJsonString(result));
        Map<String, Object> navigation = new LinkedHashMap<>();
        getNavFilterMap().forEach((key, value) -> navigation.put(key, Json.of(value)));
        getView().returnDataToParent(SerializationUtils.toJsonString(navigation));
        getView().close();
    }
}
