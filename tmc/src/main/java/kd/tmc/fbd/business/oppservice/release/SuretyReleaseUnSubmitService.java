/*
 * Withdraws a submitted surety release bill by deleting the settle-int revenue bill created for
 * it. Only release bills flagged as revenue are checked, and only a settle-int bill with the
 * SETTLEINT data source is looked up. If the delete fails, the release bill is put back to
 * submitted status in memory and an error is added to the operation result. Nothing is thrown, so
 * the other bills in the batch are still handled.
 */
package kd.tmc.fbd.business.oppservice.release;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyReleaseUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("isrevenue");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            if (isRevenue) {
                QFilter qFilter = new QFilter("sourcebillid", "=", dataEntity.getPkValue());
                qFilter.and(new QFilter("datasource", "=", IntDataSource.SETTLEINT.getValue()));
                // Non-revenue release bills skip this lookup; finding no bill means there is
                // nothing to delete.
                DynamicObject revenueBill = TmcDataServiceHelper.loadSingle("fbd_surety_settleint", "id", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(revenueBill)) {
                    // 已生成结算收益单时才需要删除收益单
                    OperationResult deleteResult = TmcOperateServiceHelper.execOperate("directdelete", "fbd_surety_settleint"
                            , new Object[]{revenueBill.getPkValue()}, OperateOption.create());
                    if (!deleteResult.isSuccess()) {
                        // The failure is reported instead of thrown, so the loop goes on with the
                        // remaining bills.
                        dataEntity.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                        OperateErrorInfo error = new OperateErrorInfo();
                        // The message carries the release bill number and the delete operation's
                        // own message.
                        error.setMessage(String.format(ResManager.loadKDString("单据编号:%1$s撤销失败,删除收益单失败,失败信息:%2$s。",
                                "SuretyReleaseUnSubmitService_0", "tmc-fbd-business"), dataEntity.getString("billno"), deleteResult.getMessage()));
                        error.setLevel(ErrorLevel.Error);
                        getOperationResult().addErrorInfo(error);
                    }
                }
            }
        }
    }
}
