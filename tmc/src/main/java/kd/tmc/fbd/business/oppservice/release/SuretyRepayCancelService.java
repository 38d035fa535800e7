/*
 * Cancels surety release bills by walking each one back through its workflow and then deleting it,
 * and, when the calling operation says the repayment came from a letter-of-credit arrival, undoes
 * that repayment on the arrival record before commit. process runs unaudit or unsubmit as the
 * status needs, then delete, for each bill. beforeCommit reads the debitType operation variable
 * and calls writeBackLcArrival only for "lc_arrival". The selector adds the fields that these
 * steps read.
 */
package kd.tmc.fbd.business.oppservice.release;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保解除撤销
 */
public class SuretyRepayCancelService extends AbstractTmcBizOppService {
    private static final String LC_CALLBACK_PROPS = "doneamount,todoamount,arrivalstatus";
	@Override
	public List<String> getSelector() {
		// The added fields are what later steps read: billstatus in process, and repaybillid and
		// totalamount in writeBackLcArrival.
		List<String> selector = super.getSelector();
		selector.add("billstatus");
		selector.add("repaybillid");
        selector.add("amount");
        selector.add("totalamount");
		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject suretyRelease : dataEntities) {
			// A fresh option per bill sets WF and ignorerepay for every operation run on that
			// bill.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("WF", "TRUE");
			operateOption.setVariableValue("ignorerepay", "true");
			// 撤销工作流
			List<String> optionKeys = new ArrayList<>(3);
			String status = suretyRelease.getString("billstatus");
			// An audited bill must be unaudited and a submitted bill unsubmitted before it can be
			// deleted; any other status goes straight to delete.
			if (BillStatusEnum.isAudit(status)) {
				optionKeys.add("unaudit");
			}else if (BillStatusEnum.isSubmit(status)) {
				optionKeys.add("unsubmit");
			}
			optionKeys.add("delete");
			// 执行操作
			for (String optionKey : optionKeys) {
				// Every operation for this bill reuses the same option object. A failed one throws,
				// so the cancel fails and nothing is written back.
				TmcOperateServiceHelper.execOperate(optionKey, "fbd_suretyreleasebill",
						new Object[] { suretyRelease.get("id") }, operateOption, true);
			}
		}
	}

    @Override
    public void beforeCommit(DynamicObject[] suretyReleases) throws KDException {
        super.beforeCommit(suretyReleases);
        // A null or empty batch returns here, so no arrival is loaded or saved.
        if (EmptyUtil.isEmpty(suretyReleases)) {
            return;
        }
        String entityType = getOperationVariable().get("debitType");
        if (StringUtils.equals("lc_arrival", entityType)) {
            writeBackLcArrival(suretyReleases);
        }
    }

    private static void writeBackLcArrival(DynamicObject[] suretyReleases) {
        //来源到单的已付状态还原为已确认，并还原其未执行金额、执行金额
        DynamicObject arrival = TmcDataServiceHelper.loadSingle(
                "lc_arrival", LC_CALLBACK_PROPS, new QFilter[]{new QFilter("id","=",suretyReleases[0].getLong("repaybillid"))});
        BigDecimal totalRepayAmt = Arrays.stream(suretyReleases).map(d -> d.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Only an arrival in "arrival_pay" is put back to "arrival_confirm"; any other status is
        // left unchanged.
        if (StringUtils.equals("arrival_pay", arrival.getString("arrivalstatus"))) {
            arrival.set("arrivalstatus","arrival_confirm");
        }
        arrival.set("doneamount", arrival.getBigDecimal("doneamount").subtract(totalRepayAmt));
        arrival.set("todoamount", arrival.getBigDecimal("todoamount").add(totalRepayAmt));
        SaveServiceHelper.save(new DynamicObject[]{arrival});
    }
}
