/*
 * Guards the OK button of a market code selection list: when the list was opened with the
 * currency-check custom parameter set and rows are selected, it loads the chosen market records
 * and blocks the confirmation if their currencies differ. registerListener wires the button so
 * that beforeClick runs before the selection is returned.
 */
package kd.tmc.fbd.formplugin.market;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 市场代码选择 字段多选校验插件
 *
 */
public class MarketF7SelectCheckPlugin extends AbstractFormPlugin implements ListRowClickListener{

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so beforeClick fires for that key alone, though the
        // key test below still checks it.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        // The button's view is cast to a list view to read the selected rows and the parameters
        // the list was opened with.
        ListView listView = (ListView) source.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        FormShowParameter formShowParameter = listView.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if ("btnok".equals(key) && EmptyUtil.isNoEmpty(selectedRows) && EmptyUtil.isNoEmpty(customParams)) {// 如果是确认按钮

            if(EmptyUtil.isNoEmpty(customParams.get("FBD_FEESCHEME_CURR_VALIDATE"))){
                // 手续费方案，市场代码联动的时候，才需要保证币种必须一致
                DynamicObject[] marketinfos = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                        MetadataServiceHelper.getDataEntityType("tbd_marketinfo"));
                // Duplicate currency ids collapse in the set, so three markets in two currencies
                // give a set of size two.
                Set<Long> currs = Arrays.stream(marketinfos).map(o -> o.getDynamicObject("currency").getLong("id")).collect(Collectors.toSet());
                if(EmptyUtil.isNoEmpty(currs) && currs.size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("所选市场的币种必须一致，请重新选择。", "MarketF7SelectCheckPlugin_0", "tmc-fbd-formplugin",
                            new Object[0]));
                    // Cancelling stops the OK action, leaving the list open for a new selection.
                    evt.setCancel(true);
                }
            }
        }
    }
}
