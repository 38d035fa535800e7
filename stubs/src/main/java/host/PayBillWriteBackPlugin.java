// Part of the host stand-in (no platform counterpart): the pay-bill application's side of the
// write-back. Registered for the cas_paybill operations in stubs' plugins.properties, it hands
// each pay bill to the write-back service registered for its source bill's entity.
package host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public class PayBillWriteBackPlugin extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("currency");
        selector.add("actpayamt");
        return selector;
    }

    @Override
    public void process(DynamicObject[] payBills) {
        for (DynamicObject payBill : payBills) {
            String service = Registry.get("writeback." + payBill.getString("sourcebilltype"));
            if (service == null) {
                continue;
            }
            if (payBill.getLong("id") == 0L) {
                payBill.set("id", Store.newId());
            }
            PayBillWriteBackParam.PayBillInfo info = new PayBillWriteBackParam.PayBillInfo(payBill.getLong("id"),
                payBill.getLong("sourcebillid"), payBill.getString("sourcebilltype"), payBill.getLong("currency"),
                payBill.getBigDecimal("actpayamt"));
            ((AbstractPayBillWriteBackService) Registry.newInstance(service))
                .writeBack(new PayBillWriteBackParam(getOperateKey(), info));
        }
    }
}
