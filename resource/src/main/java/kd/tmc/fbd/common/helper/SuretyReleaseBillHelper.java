/*
 * Decides whether a release bill, or the settlement revenue bill it produced, is the latest for
 * its surety bill. Both checks read stored rows and share existsLater, which orders bills by date
 * and then by id.
 */
package kd.tmc.fbd.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金解除单
 */
public class SuretyReleaseBillHelper {

    private static final String RELEASE_BILL = "fbd_suretyreleasebill";
    private static final String REVENUE_BILL = "fbd_surety_settleint";

    /**
     * 同一保证金单下没有解除日期更晚（同日时单据id更大）的其他解除单时，为最后一笔
     */
    public static boolean isLastReleaseBill(DynamicObject releaseBill) {
        // The stored row is re-read by pk; a release bill not yet stored counts as the last one.
        DynamicObject release = QueryServiceHelper.queryOne(RELEASE_BILL, "id,suretybill,releasedate",
                new QFilter("id", "=", releaseBill.getPkValue()).toArray());
        return release == null || !existsLater(RELEASE_BILL, "suretybill", release.getLong("suretybill"),
                "releasedate", release.getDate("releasedate"), release.getLong("id"));
    }

    /**
     * 解除单生成的结算收益单（revBill 为空时按来源解除单和数据来源查找）不是其保证金单下收益日期最晚的一笔时，返回提示信息，否则返回空串
     */
    public static String checkIsLastRevenue(long releaseBillId, DynamicObject revBill, String dataSource) {
        // With no revBill, the revenue bill is found by its source release bill and data source.
        QFilter filter = EmptyUtil.isEmpty(revBill) ? new QFilter("sourcebillid", "=", releaseBillId)
                .and("datasource", "=", dataSource) : new QFilter("id", "=", revBill.getPkValue());
        DynamicObject revenue = QueryServiceHelper.queryOne(REVENUE_BILL, "id,billno,loanbill,bizdate", filter.toArray());
        // A missing revenue bill, or one with nothing later, passes with an empty message.
        if (revenue == null || !existsLater(REVENUE_BILL, "loanbill", revenue.getLong("loanbill"),
                "bizdate", revenue.getDate("bizdate"), revenue.getLong("id"))) {
            return "";
        }
        return ResManager.loadKDString("结算收益单%s不是最后一笔收益单，请先处理其后的收益单。", "SuretyReleaseBillHelper_0",
                "tmc-fbd-common", revenue.getString("billno"));
    }

    private static boolean existsLater(String entity, String suretyField, long suretyBillId, String dateField,
                                       Date date, long id) {
        // Later means a strictly later date, or the same date with a larger id. Example: two bills
        // dated the same day with ids 10 and 12 leave only 12 as last.
        QFilter later = new QFilter(dateField, ">", date)
                .or(new QFilter(dateField, "=", date).and("id", ">", id));
        // The search is limited to bills of the same surety bill, using the field each entity
        // names it by.
        return QueryServiceHelper.exists(entity, new QFilter(suretyField, "=", suretyBillId).and(later).toArray());
    }
}
