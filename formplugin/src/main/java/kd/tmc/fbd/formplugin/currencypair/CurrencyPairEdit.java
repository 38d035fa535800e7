/*
 * Drives the currency pair edit form, reading a parent id and a pricing rule id from the parent
 * view's custom parameters. Market and yield curve lookups are narrowed to the currency chosen on
 * the same side, quote or basis. Changing a currency clears that side's market, refills it from
 * the default-settings tables by the form's protecttype parameter, and rebuilds the pair's number
 * and name. Changing the calculation function switches which fields are mandatory and, for
 * ratepairty, looks up each side's yield curve from its market. The form must be opened from a
 * parent view, because several steps read that view's parameters.
 */
package kd.tmc.fbd.formplugin.currencypair;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 通货对编辑界面逻辑
 */
public class CurrencyPairEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The pid custom parameter of the parent view is copied into the pid field; the cast
        // expects a Long or null there.
        FormShowParameter param = this.getView().getParentView().getFormShowParameter();
        getModel().setValue("pid", (Long) param.getCustomParams().get("pid"));
        //对于新增而言，数据还未修改
        this.getModel().setDataChanged(false);
    }

    /**
     * Registers this plugin as the F7 listener of both market fields and both yield curve fields,
     * so beforeF7Select sees every lookup opened on them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit quotemarket = this.getView().getControl("quotemarket");
        quotemarket.addBeforeF7SelectListener(this);
        BasedataEdit basismarket = this.getView().getControl("basismarket");
        basismarket.addBeforeF7SelectListener(this);

        BasedataEdit quoteyieldcurve = this.getView().getControl("quoteyieldcurve");
        quoteyieldcurve.addBeforeF7SelectListener(this);
        BasedataEdit basisyieldcurve = this.getView().getControl("basisyieldcurve");
        basisyieldcurve.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each side's market and yield curve fields are filtered by that side's currency,
        // quotecurrency or basiscurrency; any other field's lookup is left unchanged.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "quotemarket":
            case "quoteyieldcurve":
                setMarketFilter(event, "quotecurrency");
                break;
            case "basismarket":
            case "basisyieldcurve":
                setMarketFilter(event, "basiscurrency");
                break;
            default:
                break;
        }
    }

    private void setMarketFilter(BeforeF7SelectEvent event, String currencyName) {

        // Builds a filter on currency.id equal to the chosen currency's key, ANDs it with the
        // filters already on the list parameter and sets the result as the list filter; with no
        // currency chosen, no currency filter is added.
        DynamicObject currency = (DynamicObject) getModel().getValue(currencyName);
        if (EmptyUtil.isNoEmpty(currency)) {
            QFilter filter = new QFilter("currency.id", "=", currency.getPkValue());
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

            List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
            for (QFilter qFilter : filterList) {
                filter = filter.and(qFilter);
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }

        // When the function is ratepairty and a currency is set, a second filter of the same form
        // is combined with the list's current filters and set again; other function values add
        // nothing here.
        String calculateFunction = (String) getModel().getValue("calculatefunction");
        if (calculateFunction.equals("ratepairty") && EmptyUtil.isNoEmpty(currency)) {
            QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
            for (QFilter filter : filterList) {
                qFilter = qFilter.and(filter);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取属性名称
        String key = e.getProperty().getName();
        // A currency change clears the market before refilling it, so a market from the old
        // currency does not stay when no default is found; number and name are rebuilt after.
        switch (key) {
            case "calculatefunction":
                // Mandatory fields are reset first, then both sides' yield curves are refreshed,
                // which only takes effect for ratepairty.
                calculatefunctionChange(e);
                setYieldCurve("quotemarket", "quoteyieldcurve");
                setYieldCurve("basismarket", "basisyieldcurve");
                break;
            case "quotecurrency":
                this.getModel().setValue("quotemarket", null);
                initMarketValue(getModel(), getView(), "quotemarket", "quotecurrency");
                setNumberAndName();
                break;
            case "basiscurrency":
                this.getModel().setValue("basismarket", null);
                initMarketValue(getModel(), getView(), "basismarket", "basiscurrency");
                setNumberAndName();
                break;
            case "quotemarket":
                setYieldCurve("quotemarket", "quoteyieldcurve");
                break;
            case "basismarket":
                setYieldCurve("basismarket", "basisyieldcurve");
                break;
            default:
                break;
        }
    }

    private void setYieldCurve(String marketName, String yieldCurveName) {
        // Looks up the yield curve for the market under the pricerule id from the parent view and
        // writes it to yieldCurveName; when no row matches, null is written and the curve is
        // cleared. Nothing happens unless the function is ratepairty and the market is set.
        String calculateFunction = (String) getModel().getValue("calculatefunction");
        DynamicObject market = getModel().getDataEntity().getDynamicObject(marketName);
        if (calculateFunction.equals("ratepairty") && EmptyUtil.isNoEmpty(market)) {
            FormShowParameter param = this.getView().getParentView().getFormShowParameter();
            Long priceruleId = (Long) param.getCustomParams().get("pricerule");
            Long yieldCurveID = yieldCurve(priceruleId, (Long) market.getPkValue());
            getModel().setValue(yieldCurveName, yieldCurveID);
        }
    }

    // 货币编码和名称规则
    private void setNumberAndName() {
        DynamicObject quotecurrency = getModel().getDataEntity().getDynamicObject("quotecurrency");
        DynamicObject basiscurrency = getModel().getDataEntity().getDynamicObject("basiscurrency");
        // Example: basis currency numbered USD and quote currency numbered CNY give number
        // USD/CNY, and names join the same way; if either side is empty, the current number and
        // name stay.
        if (EmptyUtil.isNoEmpty(quotecurrency) && EmptyUtil.isNoEmpty(basiscurrency)) {
            getModel().setValue("number", basiscurrency.getString("number") + "/" + quotecurrency.getString("number"));
            getModel().setValue("name", basiscurrency.getString("name") + "/" + quotecurrency.getString("name"));
        }
    }

    /**
     * Each function value marks its own fields mandatory and removes the mark from the other
     * modes' fields: forwardrate needs derivemethod, forexpairty needs viacurrency, ratepairty
     * needs both markets and both curves; any other value leaves the marks as they are.
     */
    private void calculatefunctionChange(PropertyChangedArgs e) {
        //获取当前通货对的公式枚举值
        String key = getModel().getValue("calculatefunction").toString();
        switch (key) {
            case "forwardrate":
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"derivemethod"});
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"viacurrency", "quotemarket", "basismarket", "quoteyieldcurve", "basisyieldcurve"});
                break;
            case "forexpairty":
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"viacurrency"});
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"derivemethod", "quotemarket", "basismarket", "quoteyieldcurve", "basisyieldcurve"});
                break;
            case "ratepairty":
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"quotemarket", "basismarket", "quoteyieldcurve", "basisyieldcurve"});
                TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"derivemethod", "viacurrency"});
                break;
            default:
                break;
        }
    }

    //按保护类型和币种从默认设置中带出市场
    private void initMarketValue(IDataModel model, IFormView view, String marketField, String currencyField) {
        // Runs only when the currency is set and this form's own protecttype parameter is
        // non-empty; that parameter is parsed as a Long trade type id.
        DynamicObject currency = (DynamicObject) model.getValue(currencyField);
        if (EmptyUtil.isNoEmpty(currency)) {
            String protecttype = (String) view.getFormShowParameter().getCustomParam("protecttype");
            if (!EmptyUtil.isEmpty(protecttype))
            {
                String sSQL = "Select FMarketId From T_Tbd_Default " +
                        "def left join T_Tbd_Default_Entrys entry on def.FId = entry.FId " +
                        "left join T_Tbd_Default_SubEntrys sub on entry.FEntryId = sub.FEntryId " +
                        "Where FTradeTypeId = ? and FCurrencyId = ?";
                // Joins default headers, entries and sub-entries filtered by trade type and
                // currency; only the first row is read, an empty market id leaves the field
                // unchanged, and try-with-resources closes the DataSet.
                try (DataSet ds = DB.queryDataSet("default", DBRouteConst.TMC, sSQL, new Object[]{Long.valueOf(protecttype), currency.getLong("id")})) {
                    if (!ds.isEmpty()) {
                        Iterator<Row> it = ds.iterator();
                        if (it.hasNext()) {
                            Row row = it.next();
                            if (EmptyUtil.isNoEmpty(row.getLong("FMarketId"))) {
                                model.setValue(marketField, row.getLong("FMarketId"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns FYieldsId of the first row matching the price rule, the market and the type disc, or
     * null when no row matches.
     */
    private Long yieldCurve(Long priceRuleId, Long marketId) {
        Long id = null;
        String sSQL = "Select FYieldsId From t_tbd_pricerule_yield Where Fid = ? and FMarketId = ? and FType = ?";
        try (DataSet ds = DB.queryDataSet("queryYieldCurve", DBRouteConst.TMC, sSQL, new Object[]{priceRuleId, marketId, "disc"})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                id = row.getLong("FYieldsId");
            }
        }
        return id;
    }
}
