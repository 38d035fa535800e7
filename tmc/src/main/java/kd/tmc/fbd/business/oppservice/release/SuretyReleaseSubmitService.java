/*
 * Creates the settle-int revenue bill when a release bill flagged as revenue is submitted, and
 * removes it again if the submit hits an error. The process step does nothing. afterProcess runs
 * the release bill's pushrevenue operation, but only when no settle-int bill yet names it as
 * source. handlerException follows the release bill's tracked downstream links and deletes any
 * settle-int bills it finds there.
 */
package kd.tmc.fbd.business.oppservice.release;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class SuretyReleaseSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("suretybill");
        sic.add("isrevenue");
        sic.add("releasedate");
        sic.add("realrevenue");
        sic.add("surplusamount");
        sic.add("amount");
        return sic;
    }

    /**
     * Submitting changes nothing in this step; the push work runs in afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            if (isRevenue) {
                QFilter qFilter = new QFilter("sourcebillid", "=", dataEntity.getPkValue());
                // An existing settle-int bill sourced from this release, whatever its data source
                // or status, stops the push, so a second revenue bill is never pushed for it.
                boolean existsRev = TmcDataServiceHelper.exists("fbd_surety_settleint", qFilter.toArray());
                // 提交时如果已经生成收益单则不再进行后续收益单生成操作。
                if (!existsRev) {
                    OperateOption opOption = OperateOption.create();
                    // pushrevenue runs on the release bill itself, one bill per call.
                    TmcOperateServiceHelper.execOperate("pushrevenue", "fbd_suretyreleasebill", new DynamicObject[]{dataEntity}, opOption);
                }
            }
        }
    }

    /**
     * 异常处理
     */
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            // Downstream bills are found through the release bill's conversion tracking links, not
            // through sourcebillid.
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("fbd_suretyreleasebill", new Long[]{bill.getLong("id")});
            deletePushRegisterBill(botpMap);
        }
    }

    private void deletePushRegisterBill(Map<String, HashSet<Long>> botpMap) {
        // Targets of any other entity type are ignored, and nothing runs when no settle-int target
        // exists.
        Object[] downbillIds = botpMap.entrySet().stream().filter(o -> "fbd_surety_settleint".equals(o.getKey())).map(Map.Entry::getValue).flatMap(Collection::stream).toArray();
        if (downbillIds.length > 0) {
            TmcOperateServiceHelper.execOperate("delete", "fbd_surety_settleint", downbillIds, OperateOption.create());
        }
    }
}
