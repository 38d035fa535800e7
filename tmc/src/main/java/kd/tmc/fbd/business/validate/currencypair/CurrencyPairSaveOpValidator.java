/*
 * Rejects saving a currency pair whose code, in either direction, already exists on another
 * tbd_currencypair record with the same pid. getSelector adds pid and both currencies so validate
 * can read them. validate then builds the code from the two currency numbers and asks
 * TmcDataServiceHelper.exists whether a match is stored.
 */
package kd.tmc.fbd.business.validate.currencypair;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 币种对的保存校验规则
 * 校验编码是否重复
 *
 */
public class CurrencyPairSaveOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> list = super.getSelector();
        list.add("pid");
        list.add("quotecurrency");
        list.add("basiscurrency");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            Long pid = bill.getLong("pid");
            String quoteCurrency = bill.getDynamicObject("quotecurrency").getString("number");
            String basisCurrency = bill.getDynamicObject("basiscurrency").getString("number");

            // This filter limits the search to the same pid and excludes the record itself, so
            // re-saving it does not match.
            QFilter qFiltersPid = new QFilter("pid", QCP.equals, pid);
            qFiltersPid.and("id", QCP.not_equals, bill.getLong("id"));
            // Both orders are checked: with quote USD and basis CNY, an existing USD/CNY or
            // CNY/USD under the same pid makes the save fail.
            QFilter qFiltersC = new QFilter("number", QCP.equals, quoteCurrency + "/" + basisCurrency);
            qFiltersC.or("number", QCP.equals, basisCurrency + "/" + quoteCurrency);

            boolean exists = TmcDataServiceHelper.exists("tbd_currencypair", new QFilter[]{qFiltersPid, qFiltersC});
            if (exists) {
                this.addErrorMessage(data, ResManager.loadKDString("编码已存在。", "BILLNO_EXIST", "tmc-fbd-business", new Object[0]));
            }
        }
    }
}
