/*
 * Collects the surety bills that are due for an interest accrual and computes each bill's interest
 * up to the form's bizdate. beforeCalcInterest supplies the bill ids, and calcInterest loads those
 * bills and prices them. The ids come from a JSON list in the page cache if one is there.
 * Otherwise they come from a query built from the form's company, currency and date fields and
 * from excluded ids. Each bill is priced from getStartDate to bizdate, and only results with an
 * amount are kept. getNavFilterMap passes the form's filters and the cached calcIntResult on as
 * strings and objects.
 */
package kd.tmc.fbd.formplugin.suretypreint;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.preint.AbstractTmcIntBillNavAddNewPlugin;
import kd.tmc.fbp.formplugin.list.preint.TmcNavAddNewBillParam;

/**
 * @Description 保证金预提导航新增插件
 */
public class SuretyBillPreIntNavAddNewPlugin extends AbstractTmcIntBillNavAddNewPlugin {
    // 多选基础资料的资料id
    private static final String PROP_FBASEDATAID = "fbasedataid";
    // 计息日期
    private static final String PROP_ENDINTDATE = "bizdate";

    @Override
    protected List<Object> beforeCalcInterest(TmcNavAddNewBillParam navAddNewBillParam) {
        String showBillPropName = navAddNewBillParam.getBillPropName();
        // A non-empty cache entry under the bill property name takes priority over the query, so
        // the filters in buildSelectBillFilter are not applied to those ids.
        String selectBillIds = getPageCache().get(showBillPropName);
        List<Object> loanBillIds;
        if (EmptyUtil.isEmpty(selectBillIds)) {
            QFilter qFilter = buildSelectBillFilter();
            loanBillIds = QueryServiceHelper.queryPrimaryKeys(navAddNewBillParam.getBillEntityName(), qFilter.toArray(), "", -1);
        } else {
            // The list is parsed as a raw List, so its element types are whatever the JSON parser
            // produces for the stored ids.
            loanBillIds = SerializationUtils.fromJsonString(selectBillIds, List.class);
        }
        return loanBillIds;
    }

    @Override
    protected Map<Object, IntBillInfo> calcInterest(TmcNavAddNewBillParam navAddNewBillParam, List<Object> loanBillIds) {
        Map<Object, IntBillInfo> interestMap = new HashMap<>();
        // 加载保证金对象
        DynamicObject[] loanBillList = TmcDataServiceHelper.load(loanBillIds.toArray(), EntityMetadataCache.getDataEntityType(navAddNewBillParam.getBillEntityName()));
        for (DynamicObject loanBill : loanBillList) {
            Date beginDate = getStartDate(loanBill);
            // Every bill shares one end date, the form's bizdate, so only the start date differs
            // per bill.
            Date endDate = (Date) this.getModel().getValue(PROP_ENDINTDATE);
            // 调用计息引擎
            IntBillInfo intBillInfo = SuretyIntCalcHelper.callInt(loanBill.getLong("id"), beginDate, endDate);
            // Bills with a null result or an empty amount are dropped, so the map can be smaller
            // than the id list, or empty.
            if (intBillInfo != null && EmptyUtil.isNoEmpty(intBillInfo.getAmount())) {
                // The key is the whole bill serialized to a string rather than its id, so a
                // consumer can rebuild the bill without loading it again.
                interestMap.put(DynamicObjectSerializeUtil.serialize(new Object[]{loanBill}, loanBill.getDynamicObjectType()), intBillInfo);
            }
        }
        return interestMap;
    }

    @Override
    protected TmcNavAddNewBillParam getNavAddNewBillParam() {
        TmcNavAddNewBillParam param = new TmcNavAddNewBillParam();
        // The property name is the page-cache key read in beforeCalcInterest, and the entity name
        // is what gets queried and loaded.
        param.setBillPropName("loanbill").setBillEntityName("fbd_suretybill");
        return param;
    }

    @Override
    protected Map<String, Object> getNavFilterMap() {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put("company", this.getModel().getValue("company"));
        valMap.put("currency", this.getModel().getValue("currency"));
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        // Only the day part survives, in yyyy-MM-dd form.
        valMap.put("bizdate", DateUtils.formatString(bizDate, "yyyy-MM-dd"));
        // The cached interest result is passed on as the raw string it was stored as.
        valMap.put("calcIntResult", this.getPageCache().get("calcIntResult"));
        return valMap;
    }

    /**
     * 构建单据过滤条件
     *
     * @return qfilter 构建好查询条件
     */
    protected QFilter buildSelectBillFilter() {
        // Only bills in the done or partial business status are candidates.
        List<String> bizStatus = Arrays.asList(SuretyBizStatusEnum.SURETY_DONE.getValue(), SuretyBizStatusEnum.SURETY_PART.getValue());
        QFilter qFilter = new QFilter("bizstatus", "in", bizStatus);
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
        // 收集所有的组织ID
        if (EmptyUtil.isNoEmpty(company)) {
            // company is a multi-select base-data field, and each row's fbasedataid holds one
            // chosen org.
            Set<Object> companyIds = company.stream().map(v -> {
                return v.getDynamicObject(PROP_FBASEDATAID).getPkValue();
            }).collect(Collectors.toSet());
            qFilter.and("org", "in", companyIds);
        } else {
            // 取授权组织
            qFilter.and("org", "in", this.getAuthOrgIds());
        }
        // 币别信息
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            Set<Long> ids = currency.stream().map(c -> {
                return c.getDynamicObject(PROP_FBASEDATAID).getLong("id");
            }).collect(Collectors.toSet());
            qFilter.and("currency", "in", ids);
        }
        // 结束计息日期
        Date endIntDate = (Date) this.getModel().getValue(PROP_ENDINTDATE);
        // A bill that was accrued before qualifies only if its last accrual end is strictly before
        // the end date. For example, an end of day 10 with bizdate day 10 is excluded, since the
        // next start would be day 11.
        QFilter beforePreIntDate = QFilter.isNotNull("endpreinstdate").and("endpreinstdate", "<", endIntDate);
        // A bill that was never accrued qualifies if its interest start is on or before the end
        // date.
        QFilter afterIntDate = QFilter.isNull("endpreinstdate").and("intdate", "<=", endIntDate);
        qFilter.and(beforePreIntDate.or(afterIntDate));
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            // Ids passed in the loanIds custom parameter are left out of the candidates.
            qFilter.and("id", "not in", loanIds);
        }
        return qFilter;
    }

    /**
     * 获取当前有权限的组织id
     *
     * @return comIdList 组织ids
     */
    private List<Long> getAuthOrgIds() {
        // The authorized orgs are looked up with the app id and the entity custom parameter of the
        // form being shown.
        String appId = this.getView().getFormShowParameter().getAppId();
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entity, "47150e89000000ac");
        return comIdList;
    }

    @Override
    public String getNonIntDataTip() {
        return ResManager.loadKDString("没有可预提的数据。", "SuretyBillPreIntNavAddNewPlugin_0", "tmc-fbd-formplugin", new Object[0]);
    }

    /**
     * 根据保证金计算出预提开始日期
     *
     * @param loanBill 保证金单据
     * @return beginDate 预提开始日期
     */
    public Date getStartDate(DynamicObject loanBill) {
        // The start is the day after the last accrual end, for example day 10 gives day 11. A bill
        // with no accrual yet starts at its interest start date.
        Date preBeginDate = loanBill.getDate("endpreinstdate");
        if (EmptyUtil.isNoEmpty(preBeginDate)) {
            // 加一天
            preBeginDate = DateUtils.getNextDay(preBeginDate, 1);
        } else {
            preBeginDate = loanBill.getDate("intdate");
        }
        return preBeginDate;
    }
}
