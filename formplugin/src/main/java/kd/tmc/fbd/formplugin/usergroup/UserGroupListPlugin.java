/*
 * Stops the list's delete operation when any selected row's primary key appears inside the field
 * entryentity.e_savenotifi of a cas_recpayrule record. beforeDoOperation runs the base-list checks
 * first. For a delete it then queries once per selected row and collects one message line per
 * referenced row. If any row is referenced, it shows all lines together and cancels the whole
 * operation, so unreferenced rows in the same selection are kept as well.
 */
package kd.tmc.fbd.formplugin.usergroup;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class UserGroupListPlugin extends AbstractTmcBillBaseList {
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
	        case "delete":
				ListSelectedRowCollection listSelectedData = args.getListSelectedData();
				StringBuilder sb = new StringBuilder();
				boolean hasReference = false;
				for (ListSelectedRow listSelectedRow : listSelectedData) {
					// The key is wrapped in % on both sides, so the like filter matches any stored
					// value that contains the key text; for example, key 12 matches a field
					// holding 5,12,9.
					String keyPattern = "%" + listSelectedRow.getPrimaryKeyValue() + "%";
					QFilter qFilter = new QFilter("entryentity.e_savenotifi","like",keyPattern);
					boolean exists = QueryServiceHelper.exists("cas_recpayrule", new QFilter[]{qFilter});
					if (exists){
						hasReference = true;
						sb.append(":");
						sb.append(listSelectedRow.getNumber()).append(
								ResManager.loadKDString("存在引用不能被删除：[收付入账规则]的字段[通知方案]引用了此资料数据",
														"UserGroupListPlugin_0", "tmc-fbp-formplugin", new Object[0]));
						sb.append("\n");
					}
				}
				// One cancel covers the whole selection, after every row has been checked, so the
				// message lists every blocking row at once.
				if (hasReference){
					getView().showMessage(ResManager.loadKDString("操作失败","UserGroupListPlugin_1", "tmc-fbp-formplugin", new Object[0]), sb.toString(), MessageTypes.Default);
					args.cancel = true;
				}
				break;
		}
	}
}
