package kd.tmc.cfm.business.oppservice.feedetail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbd.common.helper.BusinessHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 功能描述：费用明细单结算服务端插件
 */
public class FeeDetailSettleOpService extends AbstractTmcBizOppService {

	/**
	 * Splits fee detail bills by the sign of payamt. Bills with a positive amount are pushed with
	 * the push2pay operation on cfm_feebill, and bills with a negative amount with push2rec. Bills
	 * whose amount is zero are pushed in neither direction. When the operation fails,
	 * handlerException calls BusinessHelper.delPushRecPayBill on every bill.
	 */
	private static final Log LOGGER = LogFactory.getLog(FeeDetailSettleOpService.class);

	@Override
	public List<String> getSelector() {
		// payamt must be loaded because process filters on its sign.
		List<String> lst = super.getSelector();
		lst.add("payamt");
		lst.add("issettle");
		lst.add("billstatus");
		lst.add("billno");
		lst.add("paybill");
		return lst;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		//付款时的服务
		List<Object> fee2Pays = Arrays.stream(dataEntities)
				.filter(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("payamt")) < 0)
				.map(DataEntityBase::getPkValue)
				.collect(Collectors.toList());
		// The payment push runs before the receipt push, and each runs only when at least one bill
		// qualifies.
		if(!fee2Pays.isEmpty()) {
			push2RecOrPaybill("push2pay",fee2Pays);
		}
		//收款时的处理
		List<Object> fee2recs = Arrays.stream(dataEntities)
				.filter(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("payamt")) > 0)
				.map(DataEntityBase::getPkValue)
				.collect(Collectors.toList());
		if (!fee2recs.isEmpty()) {
			push2RecOrPaybill("push2rec",fee2recs);
		}
	}

	/**
	 * 生成收付款单
	 *
	 * @param opkey 下推操作
	 * @param billIds 下推的单据ID
	 */
	private void push2RecOrPaybill(String opkey,List<Object> billIds){
		LOGGER.info("下推"+opkey+"款单开始-->下推的ids-->"+billIds);
		// All ids for one direction go through a single operation call on the fee bill entity.
		TmcOperateServiceHelper.execOperate(opkey, "cfm_feebill", billIds.toArray(), OperateOption.create(), true);
		LOGGER.info("下推收付款单结束-->"+opkey);
	}

	@Override
	public void handlerException(DynamicObject[] dataEntities) throws KDException {
		// Called when the operation fails: the helper is handed each bill to remove whatever
		// receipt or payment bill the push produced for it.
		for (DynamicObject info : dataEntities) {
			BusinessHelper.delPushRecPayBill(info);
		}
	}
}
