/*
 * Conversion hooks used when bills are pushed down into a surety append bill. The draw filter is
 * narrowed to the account-bank filter of the target bill's org. After conversion, each target bill
 * is marked isfromdebt when the option variable suretyAppendDebtBillIdStr is present. In that case
 * only entry rows whose debtbillid equals that id are kept.
 */
package kd.tmc.fbd.formplugin.surety;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * 功能描述:保证金追加下推插件
 *
 */
public class SuretyAppendConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
		super.afterBuildDrawFilter(e);
		// The target bill's org primary key feeds TmcAccountHelper, which builds the filter that
		// replaces the plug-in filter.
		DynamicObject org = e.getTargetDataEntity().getDynamicObject("org");
		e.setPlugFilter(TmcAccountHelper.getAccountBankFilterByOrg((Long) org.getPkValue()));
	}


	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		// 如果是从保证金债务单追加，只允许带入该单据
		Map<String, String> opMap = this.getOption().getVariables();
		// When this variable is absent or empty, isfromdebt is false and every entry row is kept.
		String suretyAppendDebtBillIdStr = opMap.get("suretyAppendDebtBillIdStr");
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		String entityName = this.getTgtMainType().getName();
		ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(entityName);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject targetBill = extendedDataEntity.getDataEntity();
			targetBill.set("isfromdebt", EmptyUtil.isNoEmpty(suretyAppendDebtBillIdStr));
			DynamicObjectCollection entryCol = targetBill.getDynamicObjectCollection("entry");
			if (EmptyUtil.isNoEmpty(entryCol)) {
				// Rows to drop are collected first and removed after the loop, so the collection
				// is not changed while it is being iterated. For example, with id "5" and rows
				// holding 5, 7 and 5, only the row holding 7 is removed.
				List<DynamicObject> delDebtBills = new ArrayList<>(entryCol.size());
				for (DynamicObject entry : entryCol) {
					long debtBillId = entry.getLong("debtbillid");
					// 字段为空从其他地方下推至追加单，保留分录。字段非空为债务减免下推需将其余单据过滤掉，只保留ID相同的即可
					if (EmptyUtil.isNoEmpty(suretyAppendDebtBillIdStr)) {
						if (debtBillId != Long.parseLong(suretyAppendDebtBillIdStr)) {
							delDebtBills.add(entry);
						}
					}

				}
				entryCol.removeAll(delDebtBills);
			}

		}


	}

}
