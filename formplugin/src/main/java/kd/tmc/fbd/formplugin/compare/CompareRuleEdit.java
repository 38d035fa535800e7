/*
 * Backs the edit page of a compare rule whose "entryentity" rows each carry a rule configuration
 * and two conditions, a detail condition built on the source bill type and a business condition
 * built on the target bill type. Clicks on the row controls open modal forms, and closedCallBack
 * writes what they return into the row. The rule configuration is stored as JSON in the hidden
 * "ruleconfigval_TAG" field, with printable text in "ruleconfig". Each condition is stored as JSON
 * in a hidden field whose key is the condition key plus "_TAG", with description text in the
 * clicked control. The page cache shares three things between calls: field trees keyed by the
 * clicked control, a merged set under NON_FIELDS, and serialized function types. The
 * "forentireorg" flag is recomputed from the "entryentityorg" rows on row add, row delete and
 * before save.
 */
package kd.tmc.fbd.formplugin.compare;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.EntityOperate;
import kd.tmc.fbp.common.compare.api.bean.CompareRuleConfigBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

/**
 * 比对规则编辑页面
 */
public class CompareRuleEdit extends AbstractBasePlugIn{

	/**
	 * Used as the close-callback id of the config form, so closedCallBack can tell it apart from
	 * the condition forms, whose callback ids are field keys.
	 */
	private static final String ACTION_CONFIGFORM = "ACTION_CONFIGFORM"; // 查看配置窗口
	/**
	 * Page-cache key holding a JSON set that gathers the non-fields of every field tree built on
	 * this page.
	 */
	private static final String NON_FIELDS = "non_fields";//非有效字段
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "addrow" is registered so that beforeClick can guard it.
		this.addClickListeners(new String[] {"ruleconfig","e_detailcondition","e_bizcondition","addrow"});
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		if(evt.getSource() instanceof Control) {
			String key = ((Control) evt.getSource()).getKey();
			// New rule rows are blocked until both bill types are chosen, because the rule
			// configuration and both conditions are built from those two types.
			if("addrow".equals(key)) {
				Object srcType = this.getModel().getValue("entitytypesrc");
				Object tarType = this.getModel().getValue("entitytypetar");
				if(srcType == null || tarType == null) {
					evt.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择源单与目标单类型。","CompareRuleEdit_2","tmc-fbp-formplugin",new Object[0]));
				}	
			}
			
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if(evt.getSource() instanceof Control) {
			String key = ((Control) evt.getSource()).getKey();
			if("ruleconfig".equals(key)) {
				// 规则说明
				int row = this.getModel().getEntryCurrentRowIndex("entryentity");
				String configVal = (String)this.getModel().getValue("ruleconfigval_TAG", row); // 获取规则配置值
				//弹出规则说明界面
				showConfigForm(row, configVal);
			}else if("e_detailcondition".equals(key) || "e_bizcondition".equals(key)) {	
				// 分录 - 点击"取数条件"/"判断条件"
				String conditionFieldKey = "";
				String entity = "";
				if("e_detailcondition".equals(key)) {
					// The detail condition is built on the source bill type and stored in
					// "detailcondition_real_TAG"; the business condition uses the target type and
					// "bizcondition_real_TAG".
					DynamicObject srcType = (DynamicObject)this.getModel().getValue("entitytypesrc");
					if(srcType == null) {
						this.getView().showErrorNotification(ResManager.loadKDString("请先选择源单类型。","CompareRuleEdit_0","tmc-fbp-formplugin",new Object[0]));
						return;
					}
					conditionFieldKey = "detailcondition_real_TAG";
					entity = srcType.getString("number");
				} else {
					DynamicObject tarType = (DynamicObject)this.getModel().getValue("entitytypetar");
					if(tarType == null) {
						this.getView().showErrorNotification(ResManager.loadKDString("请先选择目标单类型。","CompareRuleEdit_1","tmc-fbp-formplugin",new Object[0]));
						return;
					}
					conditionFieldKey = "bizcondition_real_TAG";
					entity = tarType.getString("number");
				}
				// 获取字段树
				this.fillFields(key, ExpressionType.Condition, false, null, EntityMetadataCache.getDataEntityType(entity));
				int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
				
				// 弹出取数条件界面
				this.showConditionForm(entryCurrentRowIndex,conditionFieldKey,this.getPageCache().get(key),entity);
			}
		}
	}
	
	//分录新增一行
	@Override
    public void afterAddRow(AfterAddRowEventArgs e) {
		// Only changes to the organization entry affect the "forentireorg" flag; adding rule rows
		// does not.
		String entryEntityName = e.getEntryProp().getName();
		if("entryentityorg".equals(entryEntityName)) {
			this.onOrgEntryChanged();
		}	
	}
	
	//分录删除一行
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs afterDeleteRow) {
		if("entryentityorg".equals(afterDeleteRow.getEntryProp().getName()))
			this.onOrgEntryChanged();
	}
	
	//字段变更:
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Rule rows hold configurations and conditions built from the old bill types, so changing
		// either type deletes every row.
		if("entitytypesrc".equals(propName)|| "entitytypetar".equals(propName)) {
			//源单类型 目标单类型改变时,清空表体数据
			this.getModel().deleteEntryData("entryentity");
		}
		else if("ruleconfig".equals(propName)) {
			ChangeData changeData = e.getChangeSet()[0];
			// When the printable rule text is emptied, the hidden JSON is cleared as well.
			// Otherwise the config form would reopen with the old configuration.
			if(EmptyUtil.isEmpty(changeData.getNewValue())) {
				//清除隐含字段
				this.getModel().beginInit();
				this.getModel().setValue("ruleconfigval_TAG",null);
				this.getModel().endInit();
			}
		}
	}
	//在操作执行之前触发
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object operate = args.getSource();
		if (operate instanceof EntityOperate
				&& "save".equals(((EntityOperate) operate).getOperateKey())) {
				// The flag is recomputed just before save, so the saved value matches the
				// organization rows however they were changed.
				this.onOrgEntryChanged();
		}
	}
		 
	//CallBack到前端	
	@Override	
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if(ACTION_CONFIGFORM.equals(actionId)) {
			// 查看配置返回数据
			Map<String,Object> returnDataMap = (Map<String,Object>) evt.getReturnData();
			if(returnDataMap != null) {
				//配置后,数据重给到对应列表行的字段
				handleConfigReturnData(returnDataMap);
			}
		}else{
			receiveExpressionSet(evt, "entryentity",actionId);
		}
	}
	
	private void showConfigForm(int row,String configVal) {
		FormShowParameter sp = new FormShowParameter();
		sp.setFormId("fbd_compareruleconfig");
		sp.getOpenStyle().setShowType(ShowType.Modal);
		sp.setCloseCallBack(new CloseCallBack(this,ACTION_CONFIGFORM));
		// The row index goes out as "key_extradata", and handleConfigReturnData reads the same key
		// from the returned map to know which row to fill. Writing to this stored index keeps the
		// result on the right row even if the current row moves.
		sp.setCustomParam("key_extradata", row); // 额外数据,行号
		DynamicObject srcEntity = (DynamicObject)this.getModel().getValue("entitytypesrc");
		DynamicObject tarEntity = (DynamicObject)this.getModel().getValue("entitytypetar");
		if(!EmptyUtil.isEmpty(srcEntity)&&!EmptyUtil.isEmpty(tarEntity)) {
			sp.setCustomParam("key_entity_type_src", srcEntity.getString("number"));
			sp.setCustomParam("key_entity_type_tar", tarEntity.getString("number"));
			sp.setCustomParam("key_rule_config_val", configVal);
			this.getView().showForm(sp);
		}
		else 
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择源单与目标单类型。","CompareRuleEdit_2","tmc-fbp-formplugin",new Object[0]));
	}
	
	private void handleConfigReturnData(Map<String,Object> configDataMap) {
		int row = (int)configDataMap.get("key_extradata"); // 行号
		@SuppressWarnings("unchecked")
		List<CompareRuleConfigBean> configList = (List<CompareRuleConfigBean>) configDataMap.get("key_rule_config_val"); // 规则配置值
		// The bean list is kept in two forms in the same row: JSON in the hidden field, which is
		// passed back to the config form on its next opening, and readable text in "ruleconfig".
		this.getModel().setValue("ruleconfigval_TAG", JSON.toJSONString(configList), row); // 保存隐藏字段中
		String rulePrintVal = CompareRuleConfigBean.printList(configList); // 赋值到说本字段中
		this.getModel().setValue("ruleconfig", rulePrintVal, row);
	}
	
	//判断是否有适用组织,有则归为false
	private void onOrgEntryChanged() {
			
			DynamicObjectCollection entryList = this.getModel().getEntryEntity("entryentityorg");
			this.getModel().beginInit();
			if(entryList.size()>0) {				
				this.getModel().setValue("forentireorg","0");
			}
			else {					
				this.getModel().setValue("forentireorg","1");
			}
			this.getModel().endInit();
	}
	
	/**
	 * 填充字段树
	 */
	private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> cls,MainEntityType srcMainET) {
		// With no entity type, an empty string is cached, so the condition form gets an empty
		// tree.
		if (srcMainET == null) {
			getPageCache().put(key, "");
		}
		else
		{
			EntityFieldTreeOption option = EntityFieldTreeOption.create();
			option.setEntityType(srcMainET);
			// The caller in this class passes false here and null as the field type, so the tree
			// covers header fields of every type.
			option.setReadEntryEntity(readChildEntity); // 明细分录
			option.setExprType(type);
			option.setFieldType(cls);
			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option); // 查询并构造字段树
			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			
			String toJson = SerializationUtils.toJsonString(tree);
			getPageCache().put(key, toJson);
			
			// Non-fields are merged rather than replaced. For example, opening the detail
			// condition and then the business condition leaves the union of both types' non-fields
			// under NON_FIELDS, and both are sent to every later condition form.
			String nonFdStr = getPageCache().get(NON_FIELDS);
			if (nonFdStr != null) {
				Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr,Set.class);
				nonSet.addAll(result.getNonFields());
				getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(nonSet));
			} else {
				getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
			}
		}
	}
	
	/**
	 * 弹出取数条件界面
	 * @param sourceCtrlKey 控件key
	 * @param fieldNodes 字段
	 * @param entity 实体
	 */
	private void showConditionForm(int rowIndex,String sourceCtrlKey,String fieldNodes,String entity) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_condition");
		// Reads the stored condition JSON of the given row so the condition form opens with the
		// existing condition. The key used is the condition field key plus "_TAG", the same field
		// receiveExpressionSet writes.
		String conditionJson = (String)this.getModel().getValue(sourceCtrlKey+"_TAG",rowIndex); // 获取条件JSON
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entity);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.setCustomParam("non_fields", getPageCache().get(NON_FIELDS));
		
		// 取公式
		String funcsXML = getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = FunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			getPageCache().put("functiontypes",funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		
		// The condition field key doubles as the callback action id, which is how
		// receiveExpressionSet learns which field to write.
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	
	/**
	 * 将条件界面返回的条件写回当前分录行
	 */
	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent,String entityKey,String expressionFldKey) {
		if(closedCallBackEvent.getReturnData() != null ) {
			// Picks the control that shows the description: "e_detailcondition" for the detail
			// condition key, and "e_bizcondition" for any other key.
			String descFldKey = "detailcondition_real_TAG".equals(expressionFldKey)?"e_detailcondition":"e_bizcondition";
			
			String exprJson = (String)closedCallBackEvent.getReturnData();
			// The row is read again when the form closes, so the result goes to whatever row is
			// current at that moment, not to a stored index as with the config form.
			int row = this.getModel().getEntryCurrentRowIndex(entityKey);
			// A blank result clears the description and the stored condition JSON.
			if (StringUtils.isBlank(exprJson)) {
				this.getModel().setValue(expressionFldKey+"_TAG", null, row);
				this.getModel().setValue(descFldKey, "", row);
			}
			else
			{
				CRCondition filterObj = SerializationUtils.fromJsonString(exprJson, CRCondition.class);
				this.getModel().setValue(expressionFldKey+"_TAG",exprJson, row); //取数JSON字符串
				
				String desp = "";
				// A blank translated expression leaves the description empty while the JSON is
				// still stored.
				if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
					desp = filterObj.getExprTran();
				}
				// The description is capped at 1024 characters. For example, a 1500-character text
				// keeps its first 1024 characters.
				if(desp.length()>1024)
					desp = desp.substring(0, 1024);
				
				this.getModel().setValue(descFldKey,desp, row);
			}	
		}	
	}
	
}
