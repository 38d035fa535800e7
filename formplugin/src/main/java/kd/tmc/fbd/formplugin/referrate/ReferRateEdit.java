/*
 * Form plugin for a single reference rate that keeps its number equal to the market number,
 * currency number and term name joined together, rebuilding it whenever market, term or currency
 * changes.
 */
package kd.tmc.fbd.formplugin.referrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReferRateEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "market":
            case "term":
            case "currency":
                this.createNumber();
                break;
            default:

        }
    }

    /**
     * 生成参考利率编号
     */
    private void createNumber() {
        DynamicObject market = (DynamicObject) this.getModel().getValue("market");
        String term = (String) this.getModel().getValue("term");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        String number = "";
        // If any part is missing, the number is blanked instead of keeping a value built from old
        // inputs.
        if (EmptyUtil.isAnyoneEmpty(new Object[]{market, term, currency})) {
            this.getModel().setValue("number", number);
            return;
        } else {
            String marketNumber = market.getString("number");
            String currencyNumber = currency.getString("number");
            // The stored term string is resolved through RateTermEnum.valueOf and its name is
            // appended; the result is not shortened.
            number = marketNumber + currencyNumber + RateTermEnum.valueOf(term).getName();
            this.getModel().setValue("number", number);
        }
    }

}
