/*
 * Turns each row of a batch fee-entry bill into fee bill (cfm_feebill) data. A row without a fee
 * number creates a new fee bill with one detail line, and a row with one appends a detail line to
 * that existing bill and lowers its unshared amount. process handles the entities one by one,
 * saves the accumulated bills after each, and records per entity its bills and the stored state of
 * the existing ones. afterProcess then settles unsettled bills when autosettle is set; if settling
 * fails it deletes the batch's bills, restores the updated ones and throws. The instance fields
 * carry this state, so both calls must use the same instance and the same entity objects.
 */
package kd.tmc.cfm.business.oppservice.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 手续费批量录入-保存
 */
public class FeeBatchInputSaveService extends AbstractTmcBizOppService {
    /**
     * Collects every fee bill built or updated in process, one copy of each, across all entities
     * passed to process. feeBillsOfBatch holds each entity's own bills, which afterProcess settles,
     * and storedFeeBillsOfBatch the existing bills it updated as they were stored before.
     */
    private List<DynamicObject> needSaveFeeBillLists = new ArrayList<>(10);
    private final Map<DynamicObject, List<DynamicObject>> feeBillsOfBatch = new HashMap<>(10);
    private final Map<DynamicObject, List<DynamicObject>> storedFeeBillsOfBatch = new HashMap<>(10);
    @Override
    public List<String> getSelector() {
        // Starts from the base selector list and adds the header flags and the entry fields that
        // process and afterProcess read, so they are loaded on the entities.
        List<String> sic = super.getSelector();
        sic.add("autoaudit");
        sic.add("autosettle");
        sic.add("batchno");
        sic.add("entry");
        sic.add("isfrombizbill");
        sic.add("entry.org");
        sic.add("entry.paydate");
        sic.add("entry.feetype");
        sic.add("entry.currency");
        sic.add("entry.payamt");
        sic.add("entry.feeacctbank");
        sic.add("entry.oppunittype");
        sic.add("entry.producttype");
        sic.add("entry.srcbillno");
        sic.add("entry.issettle");
        sic.add("entry.rate");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 将录入的单据数据保存到对应信息中
        for (DynamicObject info : dataEntities) {
            // Entities are handled in array order, and because needSaveFeeBillLists is shared, a
            // row in a later entity can reuse a bill built or updated for an earlier one.
            saveEntryData2FeeBill(info);
        }

    }

    private void saveEntryData2FeeBill(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
        // 获取批次编号
        String batchNo = info.getString("batchno");
        // computeIfAbsent keeps one list per entity, so a second call for the same entity extends
        // its lists instead of replacing them.
        List<DynamicObject> feeBills = feeBillsOfBatch.computeIfAbsent(info, k -> new ArrayList<>(10));
        List<DynamicObject> storedFeeBills = storedFeeBillsOfBatch.computeIfAbsent(info, k -> new ArrayList<>(10));

        for (DynamicObject entry : entrys) {
            String srcBillNo = entry.getString("srcbillno");
            DynamicObject feeProductType = entry.getDynamicObject("producttype");
            // 产品枚举
            ProductTypeEnum typeEnum = ProductTypeEnum.getEnumById(String.valueOf(feeProductType.getPkValue()));
            // 加载出对应的原始单据
            DynamicObject bizBillInfo = EmptyUtil.isNoEmpty(srcBillNo) ? TmcDataServiceHelper.loadSingle(typeEnum.getEntity(), "id",
                    new QFilter("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(typeEnum.getEntity())) ? "number" : "billno", "=", srcBillNo).toArray()) : null;
            BigDecimal payAmt = entry.getBigDecimal("payamt");
            //新增手续费单
            if (EmptyUtil.isEmpty(entry.getString("feenumber"))) {
                // Empty feenumber means a new fee bill: header values come from the entry row and
                // the batch header, and a single detail line is added below.
                DynamicObject feeBillDo = BusinessDataServiceHelper.newDynamicObject("cfm_feebill");
                feeBillDo.set("amountrate", entry.getBigDecimal("rate"));
                DynamicObject org = entry.getDynamicObject("org");
                feeBillDo.set("org", org);
                feeBillDo.set("createtime", DateUtils.getCurrentTime());
                feeBillDo.set("modifytime", DateUtils.getCurrentTime());
                long user = RequestContext.get().getCurrUserId();
                feeBillDo.set("creator", user);
                feeBillDo.set("modifier", user);
                // With autoaudit set the bill is created already in audit status with the current
                // user as auditor; otherwise it starts in save status.
                boolean autoAudit = info.getBoolean("autoaudit");
                if (autoAudit) {
                    feeBillDo.set("billstatus", BillStatusEnum.AUDIT.getValue());
                    feeBillDo.set("auditor", RequestContext.get().getCurrUserId());
                } else {
                    feeBillDo.set("billstatus", BillStatusEnum.SAVE.getValue());
                }
                feeBillDo.set("batchno", batchNo);
                feeBillDo.set("feetype",entry.getDynamicObject("feetype"));
                feeBillDo.set("paydate", entry.getDate("paydate"));
                feeBillDo.set("currency", entry.getDynamicObject("currency"));
                feeBillDo.set("payamt", entry.getBigDecimal("payamt"));
                String oppUnitType = entry.getString("oppunittype");
                feeBillDo.set("oppunittype", oppUnitType);
                DynamicObject feeAcctBank = entry.getDynamicObject("feeacctbank");
                feeBillDo.set("feeacctbank", feeAcctBank);
                // The counterparty is filled from the fee account's bank only when an account is
                // set and the counterparty type is the financial-institution value; a missing bank
                // sets both fields to null.
                if (EmptyUtil.isNoEmpty(feeAcctBank) && OppUnitTypeEnum.FINORGINFO.getValue().equals(oppUnitType)) {
                    DynamicObject bank = feeAcctBank.getDynamicObject("bank");
                    feeBillDo.set("oppunit", EmptyUtil.isNoEmpty(bank) ? bank.getPkValue() : null);
                    feeBillDo.set("oppunittext", EmptyUtil.isNoEmpty(bank) ? bank.getString("name") : null);
                }
                // The fee source records whether the batch came from a business bill or from
                // manual batch input.
                feeBillDo.set("feesource", info.getBoolean("isfrombizbill") ? FeeSourceEnum.BIZPATCH.getValue() : FeeSourceEnum.BATCHINPUT.getValue());

                // 分摊方式
                feeBillDo.set("sharetype", entry.getString("sharetype"));

                // 是否入账
                feeBillDo.set("issettle", entry.getBoolean("issettle"));

                // 查询当前原始单据业务来源
                String appSource = getAppSource(typeEnum.getFormId());
                feeBillDo.set("appsource", appSource);
                DynamicObjectCollection newEntrys = feeBillDo.getDynamicObjectCollection("entry");
                DynamicObject newFeeEntry = newEntrys.addNew();
                newFeeEntry.set("producttype", feeProductType);
                newFeeEntry.set("srcbillno", srcBillNo);
                newFeeEntry.set("excrate", entry.getString("excrate"));
                // Letter-of-credit fields are copied only when a source bill was found and its app
                // source is "lc".
                if (bizBillInfo != null && "lc".equals(appSource)) {
                    // 信用证业务取相关字段
                    lcBizDeal(bizBillInfo, newFeeEntry);
                }
                // srcbillid stays null when srcbillno was empty or no source bill matched.
                newFeeEntry.set("srcbillid", bizBillInfo != null ? bizBillInfo.getLong("id") : null);
                // 费用占比
                newFeeEntry.set("feeratio", 100);
                // The single detail line takes the whole row amount, matching the 100 percent
                // ratio above.
                newFeeEntry.set("feedetailamt", payAmt);
                // The bill number comes from the cfm_feebill coding rule for the row's
                // organisation, using a blank new object as the rule context.
                String feeBillNum = CodeRuleHelper.generateNumber("cfm_feebill",
                        TmcDataServiceHelper.newDynamicObject("cfm_feebill"),
                        String.valueOf(org.getPkValue()),
                        "");
                feeBillDo.set("billno", feeBillNum);
                // The new bill is added both to the shared save list and to this entity's own
                // list, which afterProcess settles.
                needSaveFeeBillLists.add(feeBillDo);
                feeBills.add(feeBillDo);
            } else {
                //更新手续费单
                // Every row on the same bill, in this entity or an earlier one, updates the one copy
                // collected for it. The bill as stored before this entity's first row on it is kept.
                DynamicObject feeBill = needSaveFeeBillLists.stream().filter(o -> o.getLong("id") == entry.getLong("feebillid")).findFirst()
                        .orElseGet(() -> TmcDataServiceHelper.loadSingle(entry.getLong("feebillid"), "cfm_feebill"));
                if (!feeBills.contains(feeBill)) {
                    // A second load of the bill serves as its pre-change snapshot, which
                    // afterProcess saves back if settling fails; bills already in this entity's
                    // list are not snapshotted again.
                    storedFeeBills.add(TmcDataServiceHelper.loadSingle(entry.getLong("feebillid"), "cfm_feebill"));
                    feeBills.add(feeBill);
                }
                DynamicObjectCollection feeBillEntrys = feeBill.getDynamicObjectCollection("entry");
                // Each row appends its own detail line, so several rows on one bill give several
                // lines.
                DynamicObject newRow = feeBillEntrys.addNew();
                newRow.set("producttype", feeProductType);
                newRow.set("srcbillno", srcBillNo);
                newRow.set("srcbillid", bizBillInfo != null ? bizBillInfo.getLong("id") : null);
                // 费用占比 = 手续费详情金额 / 手续费金额 * 100
                BigDecimal feeBillPayAmt = feeBill.getBigDecimal("payamt");
                BigDecimal enPayAmt = feeBill.getBigDecimal("enpayamt");
                // 当前行费用占比
                BigDecimal rowRatio = payAmt.divide(feeBillPayAmt, 6, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                newRow.set("feeratio", rowRatio);
                newRow.set("feedetailamt", payAmt);
                newRow.set("srcstatus", FeeDetailSrcBillStatusEnum.AUDIT.getValue());

                // 更新汇率
                newRow.set("excrate", entry.getBigDecimal("excrate"));
                String appSource = getAppSource(typeEnum.getFormId());
                if (bizBillInfo != null && "lc".equals(appSource)) {
                    // 信用证业务取相关字段
                    lcBizDeal(bizBillInfo, newRow);
                }
                // 更新未分摊金额
                feeBill.set("enpayamt", enPayAmt.subtract(payAmt));
                // The contains check keeps one copy of each bill in the shared list when several
                // rows or entities touch it.
                if (!needSaveFeeBillLists.contains(feeBill)) {
                    needSaveFeeBillLists.add(feeBill);
                }
            }

        }
        if (EmptyUtil.isNoEmpty(needSaveFeeBillLists)) {
            // The whole accumulated list is saved after each entity, so bills from earlier
            // entities are saved again with any later changes.
            SaveServiceHelper.save(needSaveFeeBillLists.toArray(new DynamicObject[0]));
        }
    }

    /**
     * When autosettle is set, every bill of the entity whose issettle is false is put through the
     * settle operation.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        for (DynamicObject info : dataEntities) {
            // 保存后是否自动入账
            boolean autoSettle = info.getBoolean("autosettle");
            String batchNo = info.getString("batchno");
            // 未处理过入账处理的将要进行入账处理
            List<DynamicObject> unSettleFeeDetails = feeBillsOfBatch.get(info).stream().filter(o -> !o.getBoolean("issettle")).collect(Collectors.toList());
            // Nothing is settled when autosettle is off or every bill of the entity is already
            // settled.
            if (autoSettle && EmptyUtil.isNoEmpty(unSettleFeeDetails)) {
                // 实例化操作参数
                OperateOption operateOption = OperateOption.create();

                // 执行入账
                OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("settle", "cfm_feebill", unSettleFeeDetails.toArray(new DynamicObject[0]), operateOption);
                // A null result counts as success. On failure every cfm_feebill carrying this
                // batch number is deleted, not only the bills in the list, the existing bills the
                // entity updated are saved back as they were stored, and the decoded error is
                // thrown as TmcBizException.
                if (null != result && !result.isSuccess()) {
                    // 入账失败时删除本批次已保存的手续费单
                    DeleteServiceHelper.delete("cfm_feebill", new QFilter("batchno", "=", batchNo).toArray());
                    // The snapshots taken in process overwrite the updated existing bills, undoing
                    // their added detail lines and unshared-amount changes.
                    SaveServiceHelper.save(storedFeeBillsOfBatch.get(info).toArray(new DynamicObject[0]));
                    throw new TmcBizException(TmcErrorCode.COMMON, TmcOperateServiceHelper.decodeErrorMsg(result));
                }
            }
        }
    }

    /**
     * 查询单据业务来源
     */
    private String getAppSource(final String formId) {
        // Delegates to the shared helper; the result is compared with "lc" to decide whether
        // letter-of-credit fields are copied.
        return TmcBusinessBaseHelper.getAppSource(formId);
    }

    /**
     * 开证、收证、到证、提示承兑、福费廷 一些业务处理，取相关字段
     */
    private void lcBizDeal(final DynamicObject info, final DynamicObject newFeeEntry) {
        // 根据实体类型获取对应的默认赋值字段（e.g.信用证号、到证通知书号）
        String entityName = info.getDynamicObjectType().getName();
        DynamicObject bizDetailInfo;
        // The loaded type's entity name picks which fields are read: letters and receipts give
        // creditno; arrivals and presentations give the linked credit's number and the arrivalno
        // text; forfaits give the credit's number and arrivalno from a referenced object. Any
        // other entity leaves the row unchanged.
        if (ProductTypeEnum.LC_LETTER.getEntity().equals(entityName) || ProductTypeEnum.LC_RECEIPT.getEntity().equals(entityName)) {
            bizDetailInfo = TmcDataServiceHelper.loadSingle(entityName, "id,creditno",
                    new QFilter("id", "=", info.getPkValue()).toArray());
            // This reads the reloaded object, since the caller's source bill was loaded with only
            // its id.
            newFeeEntry.set("creditno", bizDetailInfo.getString("creditno"));
        } else if (ProductTypeEnum.LC_ARRIVAL.getEntity().equals(entityName) || ProductTypeEnum.LC_PRESENT.getEntity().equals(entityName)) {
            bizDetailInfo = TmcDataServiceHelper.loadSingle(entityName, "id,lettercredit,arrivalno",
                    new QFilter("id", "=", info.getPkValue()).toArray());
            DynamicObject letterCredit = bizDetailInfo.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(letterCredit)) {
                newFeeEntry.set("creditno", letterCredit.getString("number"));
            }
            // Unlike the forfait branch below, arrivalno is read here as plain text.
            newFeeEntry.set("arrisubno", bizDetailInfo.getString("arrivalno"));
        } else if (ProductTypeEnum.LC_FORFAIT.getEntity().equals(entityName)) {
            bizDetailInfo = TmcDataServiceHelper.loadSingle(entityName, "id,lettercredit,arrivalno",
                    new QFilter("id", "=", info.getPkValue()).toArray());
            DynamicObject letterCredit = bizDetailInfo.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(letterCredit)) {
                newFeeEntry.set("creditno", letterCredit.getString("number"));
            }
            DynamicObject arrivalNo = bizDetailInfo.getDynamicObject("arrivalno");
            if (EmptyUtil.isNoEmpty(arrivalNo)) {
                newFeeEntry.set("arrisubno", arrivalNo.getString("arrivalno"));
            }
        }
    }
}
