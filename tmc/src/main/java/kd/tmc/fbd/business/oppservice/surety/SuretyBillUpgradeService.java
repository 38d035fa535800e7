/*
 * One-off data upgrade for surety bill entries, run through the IUpgradeService hook before the
 * upgrade SQL file. The append step fills an empty fappendamt on append-bill entries by converting
 * freleasecreditamt with an exchange rate. The release step finds the release bills linked to
 * surety bills in the bill tracker table and copies each surety entry's fbizno onto the matching
 * release rows. Queries use the TMC, META and SYS routes, and both steps end in batched updates of
 * t_fbd_suretybill_e.
 */
package kd.tmc.fbd.business.oppservice.surety;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

/**
 * @Description 版本升级任务
 * 1. 按汇率折算填充担保保函分录的追加金额
 * 2. 按释放单关联关系更新担保保函分录的业务编号
 */
public class SuretyBillUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(SuretyBillUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // Both steps share one new transaction, and append runs before release. An exception rolls the
        // transaction back and is logged and returned as a failed result instead of being thrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                logger.info("start upgrade suretybillupgrade type and value");
                dataUpgradeAppend();
                dataUpgradeRelease();
                logger.info("end upgrade suretybillupgrade type and value");
            } catch (Exception e) {
                handle.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.info(e.getMessage());
            }
        }
        return result;
    }

    /**
     * 根据担保保函下推的释放单更新分录业务编号
     */
    private void dataUpgradeRelease() {
        // 担保保函单
        String querySql = "select tfs.fid,tfse.fdebtbillid,tfse.fbizno from t_fbd_suretybill tfs,t_fbd_suretybill_e tfse where tfs.fid=tfse.fid";
        // One row per surety bill entry, so a bill with three entries appears three times.
        DataSet dataSet = DB.queryDataSet("SuretyBillUpgradeService", DBRouteConst.TMC, querySql);
        if (!dataSet.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            // Iterates a copy so the original dataSet can still be walked later when the update
            // parameters are built.
            DataSet idRows = dataSet.copy();
            for (Row row : idRows) {
                ids.append(row.getLong("fid")).append(",");
            }
            idRows.close();

            String sureBills = ids.toString();
            if (sureBills.length() > 0) {
                // Strips the trailing comma: ids 5 and 6 give "5,6," and then "5,6".
                sureBills = sureBills.substring(0, sureBills.length() - 1);
            }

            // 释放单对应的表id
            String sql = "select ftableid from t_meta_entityinfo where fid = 'fbd_suretyreleasebill'";
            // Looks up the table ids registered for the fbd_suretyreleasebill entity, which the
            // tracker query uses to filter targets.
            DataSet result = DB.queryDataSet("SuretyBillUpgradeService", DBRouteConst.META, sql);

            StringBuilder entityIds = new StringBuilder();
            for (Row row : result) {
                entityIds.append(row.getLong("ftableid")).append(",");
            }
            String entityIdStr = entityIds.toString();
            if (entityIdStr.length() > 0) {
                entityIdStr = entityIdStr.substring(0, entityIdStr.length() - 1);
            }

            // Selects tracker links whose source is one of the surety bills and whose target table
            // is the release bill table.
            String querBotpSql = "select fsbillid,ftbillid from t_botp_billtracker where fttableid in (" + entityIdStr + ") and fsbillid in (" + sureBills + ")";
            DataSet botpData = DB.queryDataSet("SuretyBillUpgradeService", DBRouteConst.SYS, querBotpSql);

            // 担保保函单对应的释放单id
            Map<Long, Set<Long>> suReleaseMap = new HashMap<>(100);
            // Groups the links as surety bill id to a set of release bill ids; the set absorbs
            // duplicate link rows.
            for (Row row : botpData) {
                Set<Long> releaseIds = suReleaseMap.get(row.getLong("fsbillid"));
                if (releaseIds == null) {
                    releaseIds = new HashSet<>(16);
                }
                releaseIds.add(row.getLong("ftbillid"));
                suReleaseMap.put(row.getLong("fsbillid"), releaseIds);
            }

            List<Object[]> parameters = new ArrayList<>(100);
            // Builds one update per surety entry and linked release bill. For example, a surety
            // bill with an entry for debt 30 and bizno X, linked to release bills 11 and 12,
            // yields (X,11,30) and (X,12,30).
            for (Row row : dataSet) {
                Set<Long> releaseIds = suReleaseMap.get(row.getLong("fid"));
                if (releaseIds != null && !releaseIds.isEmpty()) {
                    for (Long releaseId : releaseIds) {
                        parameters.add(new Object[]{
                                row.getString("fbizno"),
                                releaseId,
                                row.getLong("fdebtbillid")
                        });
                    }
                }
            }

            // 批量更新
            if (!parameters.isEmpty()) {
                // Each update sets fbizno on the entry rows whose fid is the release bill id and
                // whose fdebtbillid matches the surety entry.
                DB.executeBatch(DBRouteConst.TMC, "update t_fbd_suretybill_e set fbizno=? where fid=? and fdebtbillid=?", parameters);
            }
            // These two datasets are closed inside the branch that opened them, and dataSet is
            // closed on both paths.
            result.close();
            botpData.close();
        }
        dataSet.close();
    }

    /**
     * 按汇率折算填充追加金额
     */
    private void dataUpgradeAppend() {
        // 担保追加单
        String querySql = "select tfsa.fid,tfse.fentryid,tfsa.forgid,tfsa.fbizdate,tfse.fdebtcurrencyid,tfse.fcreditcurrencyid,tfse.freleasecreditamt from t_fbd_surety_append tfsa,t_fbd_suretybill_e tfse where tfsa.fid=tfse.fid and (tfse.fappendamt is null or tfse.fappendamt=0) and tfse.fcreditcurrencyid!=0";
        // The filter takes only entries with a null or zero fappendamt and a nonzero credit
        // currency, so a rerun skips rows that are already filled.
        DataSet dataSet = DB.queryDataSet("SuretyBillUpgradeService", DBRouteConst.TMC, querySql);
        if (!dataSet.isEmpty()) {
            List<Object[]> parameters = new ArrayList<>(16);
            for (Row row : dataSet) {
                BigDecimal rate = getRate(row.getLong("fcreditcurrencyid"), row.getLong("forgid"), row.getLong("fdebtcurrencyid"),
                        row.getDate("fbizdate"));
                // fappendamt is freleasecreditamt times the rate: 100 at a rate of 7.1 gives 710,
                // and with equal currencies the rate is 1, so the amount is copied as is.
                parameters.add(new Object[]{row.getBigDecimal("freleasecreditamt").multiply(rate), row.getLong("fentryid")});
            }

            DB.executeBatch(DBRouteConst.TMC, "update t_fbd_suretybill_e set fappendamt=? where fentryid=?", parameters);
        }
        dataSet.close();
    }

    /**
     * Returns the rate from the credit currency to the debt currency for the organization on the
     * business date.
     */
    private static BigDecimal getRate(Long currencyId, Long debtOrgId, Long debtCurrencyId, Date applyDate) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        // The rate is looked up only when the two currencies differ.
        if (!currencyId.equals(debtCurrencyId)) {
            exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId, debtCurrencyId, debtOrgId, applyDate);
        }
        // If no rate is found, the method falls back to 1, so the amount is kept unconverted
        // instead of failing the upgrade.
        return exchangeRate == null ? BigDecimal.ONE : exchangeRate;
    }
}
