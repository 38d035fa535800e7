package kd.tmc.cfm.business.oppservice.feedetail;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能描述：费用明细单反结算服务端插件
 */
public class FeeDetailUnSettleOpService extends AbstractTmcBizOppService {

	/**
	 * Reverses settlement of fee detail bills. It finds the bills generated downstream from them
	 * through BFTrackerServiceHelper, then deletes the payment bills (cas_paybill) and receipt
	 * bills (cas_recbill) among them that are still in saved status. Downstream bills of other
	 * types, and those already past saved status, are left in place without any error.
	 */
	private static final Log LOGGER = LogFactory.getLog(FeeDetailUnSettleOpService.class);

	@Override
	public List<String> getSelector() {
		List<String> lst = super.getSelector();
		lst.add("payamt");
		lst.add("issettle");
		lst.add("billstatus");
		lst.add("paybill");
		
		return lst;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// The entity type name comes from the first element, so the array is expected to be
		// non-empty and all of one type.
		Long[] ids = Arrays.stream(dataEntities).map(o -> o.getLong("id")).toArray(Long[]::new);
		//查找下推生成的下游单据
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(dataEntities[0].getDataEntityType().getName(), ids);
		// The map is keyed by downstream entity name, and each value holds the ids of that
		// entity's bills generated from these fee bills.
		Set<String> downBillTypes=new HashSet<>(targetBills.keySet());
		//下游单据类型为付款单和收款单
		if(downBillTypes.contains("cas_paybill")) {
			// Each downstream type is queried and deleted separately, because the query and the
			// delete operation both run against one entity.
			deletePushRecOrPaybill("cas_paybill",targetBills);
		}
		if(downBillTypes.contains("cas_recbill")) {
			deletePushRecOrPaybill("cas_recbill",targetBills);
		}
	}

	/**
	 * 删除费用明细单下推的付款单或收款单
	 * @param downBillType 下推单据类型
	 * @param targetBills 下游单据ID
	 */
	private void deletePushRecOrPaybill(String downBillType,Map<String, HashSet<Long>> targetBills){
		// Picks out the id set stored under downBillType and flattens it into one array for the
		// "in" filter.
		Object[] downbillIds = targetBills.entrySet().stream().filter(o -> downBillType.equals(o.getKey()))
				.map(Map.Entry::getValue).flatMap(Collection::stream).toArray();
		QFilter filter=new QFilter("id","in",downbillIds).and("billstatus","=", BillStatusEnum.SAVE.getValue());
		DynamicObjectCollection downbills = QueryServiceHelper.query(downBillType, "id,billstatus", new QFilter[] { filter });
		// 只删除暂存状态的下游单据
		Set<Long> deleteIds = downbills.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
		// If every downstream bill has moved past saved status, nothing is deleted.
		if (EmptyUtil.isNoEmpty(deleteIds)) {
			TmcOperateServiceHelper.execOperate("delete", downBillType, deleteIds.toArray(), OperateOption.create(), true);
		}
	}

}
