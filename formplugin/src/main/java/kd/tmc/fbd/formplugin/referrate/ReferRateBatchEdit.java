/*
 * Batch entry form for reference rates: the header holds one market and one currency, and each
 * entry row holds a term and a generated number. When the form opens, market and currency can be
 * preset from custom show parameters. A change to either regenerates the number on every row and
 * decides again whether term is mandatory. A change to a row's term is first checked for
 * duplicates across rows, and then only that row's number is rebuilt. genAndSetReferRateNumber
 * builds every number from the header values and the row's term.
 */
package kd.tmc.fbd.formplugin.referrate;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReferRateBatchEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // Only non-empty parameters are written, so a caller may pass market, currency, both or
        // neither.
        Object marketId = customParams.getOrDefault("market", null);
        if (EmptyUtil.isNoEmpty(marketId)) {
            this.getModel().setValue("market", marketId);
        }
        Object currencyId = customParams.getOrDefault("currency", null);
        if (EmptyUtil.isNoEmpty(currencyId)) {
            this.getModel().setValue("currency", currencyId);
        }

        // Runs after the market may have been set, so the mandatory check sees the passed market.
        this.setTermMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        switch (propName) {
            case "currency":
            case "market":
                // Every row's number includes the header values, so all rows are rebuilt; whether
                // term is mandatory depends on the market.
                this.referRateNumberChgEvt();
                this.setTermMustInput();
                break;
            case "term":
                this.termChgEvt(e);
                break;
        }
    }

    /**
     * 期限修改校验：不能重复，重复时期限和编号设置为空
     */
    private void termChgEvt(PropertyChangedArgs e) {
        // Only the first change-set entry is read, so the event is handled as a single cell edit;
        // a cleared term returns without touching the number.
        String term = (String) e.getChangeSet()[0].getNewValue();
        if (EmptyUtil.isEmpty(term)) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int len = entrys.size();
        for (int i = 0; i < len; i++) {
            // The edited row already holds the new value, so it is skipped by index and compared
            // only against the other rows.
            if (rowIndex != i && StringUtils.equals(entrys.get(i).getString("term"), term)) {
                // Values are cleared without firing propertyChanged, so clearing term does not
                // call this method again.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "number", null, rowIndex);
                this.getView().showErrorNotification(ResManager.loadKDString("参考利率期限不能重复。", "ReferRateBatchEdit_0", "tmc-fbd-formplugin", new Object[0]));
                return;
            }
        }
        this.genAndSetReferRateNumber(e.getChangeSet()[0].getRowIndex());
    }

    /**
     * 按照新的币种、市场更新编号
     */
    private void referRateNumberChgEvt() {
        int entryRowCount = this.getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            this.genAndSetReferRateNumber(i);
        }
    }

    /**
     * 计算参考利率编号：市场+币种+期限
     */
    private void genAndSetReferRateNumber(int currEntry) {
        // The number combines header values with the row term; if any of the three is empty, the
        // row's number is cleared. Example: market number A, currency number B and term name T
        // give ABT.
        String term = this.getModel().getEntryRowEntity("entry", currEntry).getString("term");
        DynamicObject market = (DynamicObject) this.getModel().getValue("market");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

        // 重新生成编号
        if (EmptyUtil.isAnyoneEmpty(new Object[]{term, market, currency})) {
            this.getModel().setValue("number", null, currEntry);
        } else {
            String referRateNumber = market.getString("number") + currency.getString("number") + RateTermEnum.getName(term);
            int length = referRateNumber.length();
            // Longer results keep their last 30 characters, so the market prefix is dropped first.
            // Example: a 34-character result becomes substring(4, 34).
            if (length > 30) {
                referRateNumber = referRateNumber.substring(length - 30, length);
            }
            this.getModel().setValue("number", referRateNumber, currEntry);
        }
    }

    private boolean getTermIsMustInputOrNot() {
        DynamicObject market = (DynamicObject) this.getModel().getValue("market");
        Set<String> refSet = new HashSet<>(2);
        refSet.add("tzck");
        refSet.add("rate");
        refSet.add("jgxck");
        // Term is optional only when a market is chosen and its number is one of the listed codes;
        // with no market, term is mandatory.
        boolean isNotMustInput = EmptyUtil.isNoEmpty(market) && refSet.contains(market.getString("number"));
        return !isNotMustInput;
    }

    private void setTermMustInput() {
        boolean mustInput = this.getTermIsMustInputOrNot();
        TmcViewInputHelper.registerMustInput(getView(), mustInput, new String[]{"term"}); // 市场编号不在指定范围内时，期限必填
    }
}
