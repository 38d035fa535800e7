/*
 * List plugin that adds a rate column to the reference rate list and fills it page by page. It
 * swaps in a ListDataProvider whose getData first loads the normal page. For each row it then
 * finds the latest enabled md_datarate record dated on or before a business date and writes that
 * record's endprice into the new column. The business date comes from the PARAM_BIZDATEVAL custom
 * parameter when present, otherwise today.
 */
package kd.tmc.fbd.formplugin.referrate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 参考利率历史值列表服务端插件
 */
public class ReferRateValList extends AbstractListPlugin {

    /**
     * Custom show parameter key whose value is the business date as a yyyy-MM-dd string.
     */
    private static final String PARAM_BIZDATEVAL = "PARAM_BIZDATEVAL";


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection collection = super.getData(start, limit);
                // An empty page is returned as is, which skips the parameter read, the column
                // setup and all queries.
                if (collection.isEmpty()) {
                    return collection;
                }
                Date bizDate = DateUtils.getCurrentDate();
                ListShowParameter lsp = (ListShowParameter) ReferRateValList.this.getView().getFormShowParameter();
                String bizDateStr = (String) lsp.getCustomParams().get(PARAM_BIZDATEVAL);
                if (EmptyUtil.isNoEmpty(bizDateStr)) {
                    bizDate = DateUtils.stringToDate(bizDateStr, "yyyy-MM-dd");
                }
                // Copied into a final local so the lambda below can capture it.
                final Date finalBizDate = bizDate;
                DataEntityPropertyCollection properties = collection.getDynamicObjectType().getProperties();
                // The decimal rate column is added to the row type at runtime, so rows can hold a
                // value the list query never selected.
                DecimalProp addProp = new DecimalProp();
                addProp.setName("rate");
                addProp.setDisplayName(new LocaleString("rate"));
                properties.add(addProp);
                // 按照业务日期取离业务日期最近的参考利率数据值
                collection.forEach(v -> {
                    if (properties.containsKey("rate") && properties.containsKey("id")) {
                        QFilter referRateFilter = new QFilter("referrate", "=", v.getLong("id"))
                                .and("enable", "=", "1")
                                .and("bizdate", "<=", finalBizDate);
                        // One query per row. Sorting by bizdate descending makes the first result
                        // the nearest date not after the business date; a row with no match keeps
                        // an empty rate.
                        DynamicObjectCollection rateList = QueryServiceHelper.query("md_datarate", "id,bizdate,endprice", referRateFilter.toArray(), "bizdate desc");
                        if (EmptyUtil.isNoEmpty(rateList) && rateList.size() > 0) {
                            DynamicObject data = rateList.get(0);
                            if (EmptyUtil.isNoEmpty(data)) {
                                v.set("rate", data.getBigDecimal("endprice"));
                            }
                        }
                    }
                });
                return collection;
            }
        });
    }
}
