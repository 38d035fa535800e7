/*
 * Fills in derived fields on fee detail bills as they are saved. First it copies the counterparty
 * unit's name into oppunittext. Then, for each entry row that has a recognised product type and no
 * source bill id, it completes whichever of fee amount and fee ratio is missing, computing it from
 * the other against the bill's payamt. For letter-of-credit entities (names starting with "lc_"),
 * it also looks up one audited business bill by source bill number to fill the row's source id,
 * credit number and arrival number. getSelector lists every field this reads or writes so that
 * they are loaded.
 */
package kd.tmc.cfm.business.oppservice.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能描述：费用明细单保存服务端插件
 */
public class FeeDetailSaveService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(FeeDetailSaveService.class);

    @Override
    public List<String> getSelector() {
        // Fields added here are loaded onto the entities passed to process; the entry sub-fields
        // are exactly those dealImportSaveOp reads or sets.
        List<String> sic=super.getSelector();
        sic.add("oppunit");
        sic.add("oppunittext");
        sic.add("billstatus");
        sic.add("billno");
        sic.add("payamt");
        sic.add("entry");
        sic.add("entry.feedetailamt");
        sic.add("entry.producttype");
        sic.add("entry.feeratio");
        sic.add("entry.srcbillno");
        sic.add("entry.srcbillid");
        sic.add("entry.creditno");
        sic.add("entry.arrisubno");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject info : dataEntities) {
            //更新单位名称
            DynamicObject oppUnit = info.getDynamicObject("oppunit");
            // When no unit is chosen, oppunittext keeps whatever value it already had.
            if(!EmptyUtil.isEmpty(oppUnit)){
                info.set("oppunittext",oppUnit.getString("name"));
            }
            //处理保存按钮操作
            dealImportSaveOp(info);
        }

    }


    /**
     * 处理保存按钮操作
     * @param info 费用明细单对象
     */
    private void dealImportSaveOp(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
        // One payamt per bill serves as the base for every row's ratio or amount calculation.
        BigDecimal payAmt = info.getBigDecimal("payamt");
        for (DynamicObject feeEntry : entrys) {
            //产品类型
            DynamicObject productType = feeEntry.getDynamicObject("producttype");
            // A row is skipped entirely when any of these three checks fails, so its ratio, amount
            // and links stay as entered.
            if(EmptyUtil.isEmpty(productType)){
                continue;
            }
            // The product type's number must match a ProductTypeEnum value; the enum supplies the
            // business bill entity queried below.
            ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(productType.getString("number"));
            if(EmptyUtil.isEmpty(productTypeEnum)){
                continue;
            }
            Long srcBillId = feeEntry.getLong("srcbillid");
            // Rows already linked to a source bill are not recalculated or looked up again.
            if(EmptyUtil.isNoEmpty(srcBillId)){
                continue;
            }
            //业务单据 实体
            String bizBillEntity = productTypeEnum.getEntity();
            String srcBillNo = feeEntry.getString("srcbillno");
            String creditNo = feeEntry.getString("creditno");
            //费用比例
            BigDecimal feeRatio = feeEntry.getBigDecimal("feeratio");
            //费用明细额
            BigDecimal feeDetailAmt = feeEntry.getBigDecimal("feedetailamt");
            //费用比例不为空时，计算费用明细额
            if(EmptyUtil.isNoEmpty(feeRatio) && EmptyUtil.isEmpty(feeDetailAmt)) {
                // The ratio is a percentage. For example, payamt 1000.00 with ratio 33.33 gives
                // 33.33/100 = 0.333300 (scale 6), and 0.333300 × 1000.00 = 333.30000000.
                BigDecimal detailAmt = payAmt.multiply(feeRatio.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
                // Only one of ratio and amount is derived, and only when the other is empty; if
                // both are filled or both are empty, neither is changed.
                feeEntry.set("feedetailamt", detailAmt);
            } else if (EmptyUtil.isEmpty(feeRatio) && EmptyUtil.isNoEmpty(feeDetailAmt)) { //费用比例为空，通过费用明细计算费用比例！
                // For example, 333.30 / 1000.00 = 0.333300 at scale 6, times 100 gives 33.330000. A
                // payamt of zero makes divide throw ArithmeticException.
                BigDecimal rowRatio = feeDetailAmt.divide(payAmt,6,RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                // The ratio ends up at scale 6 after multiplying by 100, e.g. 33.330000 rather
                // than 33.33.
                feeEntry.set("feeratio",rowRatio);
            }
            // The filter is rebuilt for each row, so the billno condition added below never
            // carries over from a previous row.
            QFilter qFilter=new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue());
            // The lookup runs only when a source number is given, no credit number has been
            // entered yet, and the product's entity is a letter-of-credit one.
            if(EmptyUtil.isNoEmpty(srcBillNo) && EmptyUtil.isEmpty(creditNo) && bizBillEntity.startsWith("lc_")) {
                //校验单据编号等于srcBillNo的【业务单据】是否存在，存在则添加到表体的【来源单据ID】
                String fieldProp="id,billno";
                qFilter.and(new QFilter("billno","=",srcBillNo));
                if(ProductTypeEnum.LC_ARRIVAL.getEntity().equals(bizBillEntity) ||  ProductTypeEnum.LC_PRESENT.getEntity().equals(bizBillEntity)){
                    // Arrival and presentation bills reach the credit number through the
                    // lettercredit reference; forfaiting reaches the arrival number one reference
                    // further, through arrivalno.arrivalno.
                    fieldProp="id,billno,lettercredit.number,arrivalno";
                }else if(ProductTypeEnum.LC_FORFAIT.getEntity().equals(bizBillEntity)){
                    fieldProp="id,billno,lettercredit.number,arrivalno.arrivalno";
                }else if(ProductTypeEnum.LC_LETTER.getEntity().equals(bizBillEntity)){
                    fieldProp="id,billno,creditno";
                }
                // query returns flat rows whose values are keyed by the selected property paths,
                // which is why the getString calls below use those same dotted names.
                DynamicObjectCollection bizBills = QueryServiceHelper.query(bizBillEntity, fieldProp, qFilter.toArray());
                // Zero or several matches leave the row unlinked, and no error is raised.
                if(EmptyUtil.isNoEmpty(bizBills) && bizBills.size()==1){
                    DynamicObject bizBill = bizBills.get(0);
                    feeEntry.set("srcbillid",bizBill.getPkValue());
                    if(ProductTypeEnum.LC_ARRIVAL.getEntity().equals(bizBillEntity) ||  ProductTypeEnum.LC_PRESENT.getEntity().equals(bizBillEntity)){
                        feeEntry.set("creditno",bizBill.getString("lettercredit.number"));
                        feeEntry.set("arrisubno",bizBill.getString("arrivalno"));
                    }else if(ProductTypeEnum.LC_FORFAIT.getEntity().equals(bizBillEntity)){
                        feeEntry.set("creditno",bizBill.getString("lettercredit.number"));
                        feeEntry.set("arrisubno",bizBill.getString("arrivalno.arrivalno"));
                    }else if(ProductTypeEnum.LC_LETTER.getEntity().equals(bizBillEntity)){
                        feeEntry.set("creditno",bizBill.getString("creditno"));
                    }
                }
            }
        }
    }
}
