// Stand-in of the foundation library's bank account helper: the bank accounts (bd_accountbanks)
// an org may use are those of its company.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcAccountHelper {

    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }

    public static DynamicObject[] getAccountBanksByOrg(long orgId) {
        return BusinessDataServiceHelper.load("bd_accountbanks", "id", getAccountBankFilterByOrg(orgId).toArray());
    }
}
