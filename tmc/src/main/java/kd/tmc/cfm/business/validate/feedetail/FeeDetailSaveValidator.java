/*
 * Checks a fee detail bill on save. The entry fee ratios must not total more than 100, entries of
 * bills whose app source is not cdm need a product type and a source bill number, and each entry's
 * source bill number and credit number must point to an existing business bill of the product
 * type's entity. validate runs the bill-level checks first, then hands the entries to
 * importSaveVolidate, which queries the business entity once per entry. Every failure is added as
 * a message and the loop goes on, so one bill can collect several messages.
 */
package kd.tmc.cfm.business.validate.feedetail;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 费用明细保存校验器
 */
public class FeeDetailSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the header and entry fields read by validate and importSaveVolidate to the parent's
     * list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("payamt");
        selector.add("amountrate");
        selector.add("entry");
        selector.add("entry.feedetailamt");
        selector.add("entry.producttype");
        selector.add("entry.feeratio");
        selector.add("entry.srcbillno");
        selector.add("entry.srcbillid");
        selector.add("entry.creditno");
        selector.add("entry.arrisubno");
        selector.add("entry.srcstatus");
        selector.add("appsource");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject info = dataEntity.getDataEntity();
            // 获取费用明细分录
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            /*
             * 分录明细承担比例合计不能超过100
             */
            if (!EmptyUtil.isEmpty(entrys)) {
                // Entries whose srcstatus equals the NOAUDIT value are left out of the sum.
                // Example: ratios 60, 50 and 30, with the 30 entry NOAUDIT, give 110.
                BigDecimal entryRates = entrys.stream().filter(entry -> !FeeDetailSrcBillStatusEnum.NOAUDIT.getValue().equals(entry.getString("srcstatus"))).map(entry -> entry.getBigDecimal("feeratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // A total of exactly 100 passes; 110 exceeds it and adds the message.
                if (new BigDecimal("100").compareTo(entryRates) < 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString("分录费用明细承担比例合计必须小于100。", "FeeDetailSaveValidator_03", "tmc-fbd-business", new Object[0]));
                }
                // Bills whose appsource is cdm skip both required-field checks. Each check adds at
                // most one message, however many entries fail it.
                if (!"cdm".equals(info.getString("appsource"))) {
                    if (entrys.stream().anyMatch(e -> EmptyUtil.isEmpty(e.getString("producttype")))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("产品类型不能为空。", "FeeDetailSaveValidator_08", "tmc-fbd-business", new Object[0]));
                    }
                    if (entrys.stream().anyMatch(e -> EmptyUtil.isEmpty(e.getString("srcbillno")))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("来源单据号不能为空。", "FeeDetailSaveValidator_09", "tmc-fbd-business", new Object[0]));
                    }
                }
                // Runs only when the bill has entries, after the ratio and required-field checks.
                importSaveVolidate(dataEntity, entrys);
            }
        }
    }

    /**
     * 校验来源单据号及信用证号对应的业务单据
     *
     */
    private void importSaveVolidate(ExtendedDataEntity dataEntity, DynamicObjectCollection entrys) {
        // Entries without a product type are skipped, as are those whose number matches no product
        // type enum.
        for (DynamicObject feeEntry : entrys) {
            DynamicObject productType = feeEntry.getDynamicObject("producttype");
            if (EmptyUtil.isEmpty(productType)) {
                continue;
            }
            ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(productType.getString("number"));
            if (EmptyUtil.isNoEmpty(productTypeEnum)) {
                String productName = productTypeEnum.getName();
                String entityName = productTypeEnum.getEntity();
                String srcBillNo = feeEntry.getString("srcbillno");
                String creditNo = feeEntry.getString("creditno");
                if (EmptyUtil.isNoEmpty(srcBillNo)) {
                    // When the entity's bill form id is cfm_creditlimit, the lookup matches number
                    // and later reads status; for every other entity it matches billno and reads
                    // billstatus.
                    QFilter qFilter = new QFilter("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(entityName)) ? "number" : "billno", "=", srcBillNo);
                    DynamicObjectCollection bizBills = QueryServiceHelper.query(entityName, "cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(entityName)) ? "id,status" : "id,billstatus", qFilter.toArray());
                    if(EmptyUtil.isEmpty(bizBills)){
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("来源单据号:%1$s在产品类型[%2$s]中不存在。", "FeeDetailSaveValidator_04", "tmc-fbd-business", new Object[0]), srcBillNo, productName));
                    }
                    else{

                        // Only the first returned row is compared with the audited value, so when
                        // several bills share the number the others are not checked.
                        if(!BillStatusEnum.AUDIT.getValue().equals(bizBills.get(0).getString("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(entityName)) ? "status" : "billstatus"))
                        ){
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("来源单据号:%1$s在产品类型[%2$s]中不是已审核状态。", "FeeDetailSaveValidator_05", "tmc-fbd-business", new Object[0]), srcBillNo, productName));
                        }
                    }

                }
                // Credit numbers are checked only for entities whose name starts with lc_. The
                // query already keeps only audited bills, so a match that is not audited is
                // reported as missing.
                if (EmptyUtil.isNoEmpty(creditNo)&&entityName.startsWith("lc_")) {
                    QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                    // Arrival, presentation and forfaiting entities are matched on the linked
                    // letter of credit's number; other lc_ entities are matched on their own
                    // creditno field.
                    if (ProductTypeEnum.LC_ARRIVAL.getEntity().equals(entityName)||ProductTypeEnum.LC_PRESENT.getEntity().equals(entityName)||ProductTypeEnum.LC_FORFAIT.getEntity().equals(entityName)) {
                        qFilter = qFilter.and(new QFilter("lettercredit.number","=",creditNo));
                    } else {
                        qFilter = qFilter.and(new QFilter("creditno","=",creditNo));
                    }
                    DynamicObjectCollection bizBills = QueryServiceHelper.query(entityName, "id,billstatus",qFilter.toArray());
                    if(EmptyUtil.isEmpty(bizBills)){
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("信用证号:%1$s在产品类型[%2$s]中不存在。", "FeeDetailSaveValidator_06", "tmc-fbd-business", new Object[0]), creditNo, productName));
                    }
                }
            }
        }
    }
}
