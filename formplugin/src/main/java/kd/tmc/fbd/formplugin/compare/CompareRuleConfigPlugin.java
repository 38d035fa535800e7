/*
 * Builds a list of field-comparison rules between a source and a target entity type, both passed
 * in as custom form parameters, and returns the rules to the opening form. preOpenForm refuses to
 * open unless both types are given. afterCreateNewData fills the field and relation dropdowns from
 * entity metadata and the rule enum, then loads any rules passed in as JSON. Setting a row's
 * relation, or adding a row, decides whether its extra-value cell is editable. On OK the rows
 * become validated rule beans carrying field captions, and they are returned with the caller's
 * extra data.
 */
package kd.tmc.fbd.formplugin.compare;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.compare.api.bean.CompareRuleConfigBean;
import kd.tmc.fbp.common.compare.config.CompareRuleEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 数据比对规则配置表单插件
 * <p>
 * 表单参数：
 * key_entity_type_src：源实体标识
 * key_entity_type_tar：目标实体标识
 * key_extradata：回传数据对象
 * key_rule_config_val：比对规则配置数据
 *
 */
public class CompareRuleConfigPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter sp = e.getFormShowParameter();
		String srcEntityType = (String) sp.getCustomParam("key_entity_type_src");
		String tarEntityType = (String) sp.getCustomParam("key_entity_type_tar");
		// Either missing parameter cancels opening with a localized message, so the later handlers
		// can read both types.
		if (srcEntityType == null || tarEntityType == null) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("源单类型和目标单类型为空，打开表单失败。","CompareRuleConfigPlugin_0","tmc-fbp-formplugin",new Object[0]));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter sp = getView().getFormShowParameter();
		String srcEntityType = (String) sp.getCustomParam("key_entity_type_src");
		String tarEntityType = (String) sp.getCustomParam("key_entity_type_tar");
		// Both dropdowns come from getEntityFields, the same lists returnDataToParent later
		// searches for captions.
		fillEntityFieldCombo(srcEntityType, "srcfields");
		fillEntityFieldCombo(tarEntityType, "targetfield");
		fillRelationCombo();
		fillOriginData();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		if ("relation".equals(propName)) {
			ChangeData changeData = e.getChangeSet()[0];
			String val = (String) changeData.getNewValue();
			int rowIdx = changeData.getRowIndex();
			// Only the changed row's extra-value cell is refreshed.
			refreshRowConfig(CompareRuleEnum.fromVal(val), rowIdx);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() instanceof Control) {
			String key = ((Control) evt.getSource()).getKey();
			if ("btnok".equals(key)) {
				DynamicObjectCollection entryList = getModel().getEntryEntity("entryentity");
				// Clicking OK with an empty grid shows an error and keeps the form open.
				if (entryList.size() > 0) {
					returnDataToParent();
				} else {
					getView().showErrorNotification(ResManager.loadKDString("请至少填写一行数据。","CompareRuleConfigPlugin_1","tmc-fbp-formplugin",new Object[0]));
				}
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		RowDataEntity[] entityArr = e.getRowDataEntities();
		if (entityArr != null) {
			for (RowDataEntity entity : entityArr) {
				// New rows start with no rule, so their extra-value cell is cleared and locked.
				refreshRowConfig(null, entity.getRowIndex());
			}
		}
	}

	// 刷新行的控件编辑状态
	private void refreshRowConfig(CompareRuleEnum compareRule, int row) {
		boolean extraValEnable = false;
		if (compareRule != null) {
			// Only DIFF enables the extra value. Every other rule, and a null rule, leaves it
			// disabled.
			switch (compareRule) {
			case DIFF: {
				// 以下规则需要录入额外值
				extraValEnable = true;
				break;
			}
			default:
				break;
			}
		}

		if (!extraValEnable) {
			// Clearing the value whenever the cell is disabled stops an old extra value from being
			// returned after the rule changes away from DIFF.
			getModel().setValue("extval", null, row);
		}

		getView().setEnable(extraValEnable, row, "extval");
	}

	private void fillRelationCombo() {
		ComboEdit combo = this.getControl("relation");
		List<ComboItem> comboItems = CompareRuleEnum.transToComboItems();
		combo.setComboItems(comboItems);
	}

	private void fillEntityFieldCombo(String entityName, String comboPropName) {
		ComboEdit combo = this.getControl(comboPropName);
		List<FilterField> fields = getEntityFields(entityName);
		// Each option shows the field caption and stores the full field name, and that name is
		// what the rule saves as its source or target property.
		List<ComboItem> items = fields.stream().map(o -> new ComboItem(o.getCaption(), o.getFullFieldName())).collect(Collectors.toList());
		combo.setComboItems(items);
	}

	private List<FilterField> getEntityFields(String entityName) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
		return filterFields.stream().filter(o -> !o.isFieldPropAliasEmpty()).collect(Collectors.toList());
	}

	/**
	 * 根据传入的规则配置填充分录数据
	 */
	private void fillOriginData() {
		FormShowParameter sp = this.getView().getFormShowParameter();
		String configVal = (String) sp.getCustomParam("key_rule_config_val");
		List<CompareRuleConfigBean> configList = null;
		// A missing or empty config string leaves the grid empty.
		if (EmptyUtil.isNotEmpty(configVal)) {
			configList = JSON.parseArray(configVal, CompareRuleConfigBean.class);
		}
		if (configList != null && configList.size() > 0) {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// Each row's values must follow the order of the six fields declared below.
			TableValueSetter tv = new TableValueSetter(new String[0]);
			tv.addField("srcfields", new Object[0]);
			tv.addField("relation", new Object[0]);
			tv.addField("targetfield", new Object[0]);
			tv.addField("extval", new Object[0]);
			tv.addField("isnullmatch", new Object[0]);
			tv.addField("isallnullmatch", new Object[0]);
			for (CompareRuleConfigBean configBean : configList) {
				// When the stored bean leaves allNullMatch unset, it falls back to nullMatch. A
				// bean with nullMatch true and no allNullMatch fills both checkboxes as true.
				tv.addRow(new Object[] {
						configBean.getSrcProp(),
						configBean.getRelation(),
						configBean.getTarProp(),
						configBean.getExtraVal(),
						// 单个空值比较
						configBean.isNullMatch(),
						// 所有行空值比较，未设置时取单个空值比较的值
						configBean.isAllNullMatch() != null ? configBean.isAllNullMatch() : configBean.isNullMatch()
				});
			}
			model.batchCreateNewEntryRow("entryentity", tv);
			// Assumes the batch rows start at index 0 in config list order, so row i gets the
			// relation of the i-th bean.
			for (int i = 0; i < configList.size(); i++) {
				refreshRowConfig(CompareRuleEnum.fromVal(configList.get(i).getRelation()), i);
			}
		}
	}

	/**
	 * 组装数据并回传到父页面
	 */
	private void returnDataToParent() {
		FormShowParameter sp = this.getView().getFormShowParameter();
		DynamicObjectCollection entryList = getModel().getEntryEntity("entryentity");
		List<CompareRuleConfigBean> configList = new ArrayList<>(entryList.size());
		List<FilterField> srcEntityFieldList = getEntityFields((String) sp.getCustomParam("key_entity_type_src"));
		List<FilterField> tarEntityFieldList = getEntityFields((String) sp.getCustomParam("key_entity_type_tar"));
		// Row i of the grid becomes the i-th bean in the returned list.
		for (int i = 0; i < entryList.size(); i++) {
			CompareRuleConfigBean configBean = new CompareRuleConfigBean();
			String srcProp = (String) getModel().getValue("srcfields", i);
			String tarProp = (String) getModel().getValue("targetfield", i);
			String relation = (String) getModel().getValue("relation", i);
			String extraVal = (String) getModel().getValue("extval", i);
			boolean nullMatch = (Boolean) getModel().getValue("isnullmatch", i);
			boolean allNullMatch = (Boolean) getModel().getValue("isallnullmatch", i);
			configBean.setSrcProp(srcProp);
			// A field name missing from the entity's field list yields a null caption.
			configBean.setSrcPropName(findFieldPropName(srcEntityFieldList, srcProp));
			configBean.setTarProp(tarProp);
			configBean.setTarPropName(findFieldPropName(tarEntityFieldList, tarProp));
			configBean.setRelation(relation);
			configBean.setExtraVal(extraVal);
			// 控制单个空值比较
			configBean.setNullMatch(nullMatch);
			// 控制所有行空值比较
			configBean.setAllNullMatch(allNullMatch);
			// Each bean is validated before anything is sent to the parent.
			configBean.validate();
			configList.add(configBean);
		}
		// The parent gets the caller's key_extradata object back unchanged, next to the rule list
		// under key_rule_config_val, the same key this form reads when opening.
		Map<String, Object> configMap = new HashMap<>();
		configMap.put("key_extradata", sp.getCustomParam("key_extradata"));
		configMap.put("key_rule_config_val", configList);
		this.getView().returnDataToParent(configMap);
		this.getView().close();
	}

	private String findFieldPropName(List<FilterField> fieldList, String fullName) {
		// Returns the localized caption of the first field whose full name equals fullName, or
		// null when none does.
		return fieldList.stream().filter(o -> o.getFullFieldName().equals(fullName)).map(o -> o.getCaption().getLocaleValue()).findFirst().orElseGet(() -> null);
	}
}
