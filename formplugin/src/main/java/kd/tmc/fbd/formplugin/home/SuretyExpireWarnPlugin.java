/*
 * Lists the surety bills due in the chosen period by plugging the fbd_suretybill entity, its
 * display fields and the expiredate field into the base expiry-warning form.
 */
package kd.tmc.fbd.formplugin.home;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;

public class SuretyExpireWarnPlugin extends AbstractExpireWarnPlugin {

    private static final String SELECT_FIELD = "org,billno,finorginfo,amount,intdate,expiredate,currency,id";
    public  static final String ENTITY_NAME = "fbd_suretybill";

    @Override
    public String getExpireDateFieldName() {
        return "expiredate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public QFilter getCustomFilter() {
        // Restricts the list to audited bills whose business status is not the surety-end value;
        // the base class adds the date filter beside this one.
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus", "not in", Collections.singletonList(SuretyBizStatusEnum.SURETY_END.getValue())));
    }
}
