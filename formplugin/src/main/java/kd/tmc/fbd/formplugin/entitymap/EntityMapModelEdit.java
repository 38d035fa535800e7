/*
 * Drives the edit form of a model that maps fields from a source entity (srcentity) to a target
 * entity (tagentity). Clicks on the picker text fields open a property selector whose scope is
 * narrowed by headMatchSet, fieldMapSet or entryMatchSet; closedCallBack then splits the returned
 * "value,caption" string into a value field and its display field. propertyChanged keeps dependent
 * data consistent: changing an entity, a relation type or a match field blanks or deletes the
 * settings built on the old choice, and autoSetNameAndNum rebuilds the name and number. The filter
 * grid is built from the target entity's metadata, and its condition is serialized into
 * datafilter_TAG just before save and read back on bind. After a successful checkbizrule operation
 * the matching operation rule sets are opened in a read-only list.
 */
package kd.tmc.fbd.formplugin.entitymap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BizRangeTypeEnum;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropHelper;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropParam;

/**
 * 实体映射模型编辑页面
 *
 */
public class EntityMapModelEdit extends AbstractBasePlugIn {

    /**
     * Registers this plugin as the button-click listener of the seven picker fields; the same
     * control keys are what click routes on and what closedCallBack receives back as action ids.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit srcField = this.getControl("srcfieldname");
        srcField.addButtonClickListener(this);

        TextEdit targetField = this.getControl("targetfieldname");
        targetField.addButtonClickListener(this);

        TextEdit entrySrcField = this.getControl("entrysrcfield");
        entrySrcField.addButtonClickListener(this);

        TextEdit entryTagField = this.getControl("entrytagfield");
        entryTagField.addButtonClickListener(this);

        TextEdit fbTagfield = this.getControl("fbtagfieldname");
        fbTagfield.addButtonClickListener(this);

        TextEdit matchSrcfield = this.getControl("matchsrcfield");
        matchSrcfield.addButtonClickListener(this);
        TextEdit matchTagfield = this.getControl("matchtagfield");
        matchTagfield.addButtonClickListener(this);
    }

    /**
     * Runs after data is loaded into the model. It restores the filter grid from the saved
     * datafilter_TAG condition. When the biz type is an attachment type, it also refills both
     * attachment combos, because their items are set on the controls by setDefaultAttachEnum
     * rather than read from the data.
     */
    @Override

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.reBuildFilterGrid();
        reBulildAttachInfo();
    }

    /**
     * On a new record, name and number are filled only if srcentity, tagentity and biztype already
     * carry default values; otherwise autoSetNameAndNum writes nothing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.autoSetNameAndNum();
    }

    /**
     * Only the first entry of the change set is read, so rowIndex is meaningful for entry fields
     * such as proptype and relationtype and not for header fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "ishasentry":
                // Entry data is dropped only on a real switch to false: a null value, a true value
                // or a repeated false leaves both the field mapping rows and the entry relation
                // rows untouched.
                if (newValue != null && !(Boolean) newValue
                        && !newValue.equals(oldValue)) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().deleteEntryData("entryrelation");
                }
                break;
            case "proptype":
                // An unchanged value returns early; a null new value still clears the row, because
                // the equality check is skipped when newValue is null.
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }
                // The previously chosen source and target fields may not match the new property
                // type, so both pairs of value and display fields on this mapping row are blanked
                // with a single space.
                this.getModel().setValue("srcfield", " ",
                        rowIndex);
                this.getModel().setValue("srcfieldname", " ",
                        rowIndex);
                this.getModel().setValue("targetfield", " ",
                        rowIndex);
                this.getModel().setValue("targetfieldname", " ",
                        rowIndex);
                break;
            case "srcentity":
                // Runs when the source entity is cleared or replaced. Every source-side setting is
                // reset: the header match field, all entry relation rows and the source columns of
                // each mapping row. The target columns of the mapping rows are kept.
                if (newValue == null || !newValue.equals(oldValue)) {
                    //重置附件属性下拉框
                    if (BizRangeTypeEnum.isAttachment((String) this.getModel().getValue("biztype"))) {
                        setDefaultAttachEnum(newValue == null ? null : (DynamicObject) newValue, "srcattach");
                    }

                    this.getModel().setValue("matchsrcfield", " ");
                    this.getModel().setValue("matchsrcfieldval", " ");
                    this.getModel().deleteEntryData("entryrelation");
                    DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
                    for (int i = 0; i < entrys.size(); i++) {
                        this.getModel().setValue("srcfield", " ",
                                i);
                        this.getModel().setValue("srcfieldname", " ",
                                i);
                    }
                }
                // Called even when nothing was reset; if the entity was cleared, autoSetNameAndNum
                // writes nothing and the old name and number stay.
                this.autoSetNameAndNum();
                break;
            case "tagentity":
                // Target-side mirror of the srcentity case. It also resets the filter grid and
                // deletes the allowentryentity rows, because both hold field keys of the previous
                // target entity.
                if (newValue == null || !newValue.equals(oldValue)) {
                    //重置附件属性下拉框
                    if (BizRangeTypeEnum.isAttachment((String) this.getModel().getValue("biztype"))) {
                        setDefaultAttachEnum(newValue == null ? null : (DynamicObject) newValue, "tagattach");
                    }
                    //重新构建过滤条件
                    this.clearFilterGrid();
                    this.reBuildFilterGrid();

                    this.getModel().setValue("matchtagfield", " ");
                    this.getModel().setValue("matchtagfieldval", " ");
                    this.getModel().deleteEntryData("entryrelation");
                    DynamicObjectCollection nentrys = getModel().getEntryEntity("entryentity");
                    for (int i = 0; i < nentrys.size(); i++) {
                        this.getModel().setValue("targetfield", " ",
                                i);
                        this.getModel().setValue("targetfieldname", " ",
                                i);
                    }
                    this.getModel().deleteEntryData("allowentryentity");
                }
                this.autoSetNameAndNum();
                break;
            case "biztype":
                // The biz type appears in both the name and the number, so these are rebuilt; the
                // attachment combos are refilled only when the new type is an attachment type.
                this.autoSetNameAndNum();
                reBulildAttachInfo();
                break;
            case "relationtype":
                // Changing an entry relation row's relation type changes the node type its pickers
                // offer (see entryMatchSet), so that row's source and target match fields are
                // blanked.
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }
                this.getModel().setValue("entrysrcfield", " ", rowIndex);
                this.getModel().setValue("entrysrcfieldval", " ", rowIndex);

                this.getModel().setValue("entrytagfield", " ", rowIndex);
                this.getModel().setValue("entrytagfieldval", " ", rowIndex);
                break;
            case "billrelationtype":
                // The bill relation type decides which fields headMatchSet and fieldMapSet allow,
                // so both header match fields are blanked and both entry grids are emptied.
                if (newValue != null && newValue.equals(oldValue)) {
                    return;
                }
                this.getModel().setValue("matchsrcfield", " ");
                this.getModel().setValue("matchsrcfieldval", " ");

                this.getModel().setValue("matchtagfield", " ");
                this.getModel().setValue("matchtagfieldval", " ");

                this.getModel().deleteEntryData("entryrelation");
                this.getModel().deleteEntryData("entryentity");

                break;
            case "matchsrcfieldval":
            case "matchtagfieldval":
                // Because && binds tighter than ||, this returns when a non-empty new value equals
                // the old one, or when there was no old value at all.
                if (!EmptyUtil.isEmpty(newValue) && newValue.equals(oldValue)
                        || !EmptyUtil.isNoEmpty(oldValue)) {
                    return;
                }
                String oldFieldValue = (String) oldValue;
                String[] srcMatchEntry = oldFieldValue.split("\\.");
                // Only an old value pointing into an entry clears mappings. For example,
                // "entryentity.amount" splits into two parts and triggers delEntityMapEntry, while
                // "billno" splits into one part and leaves the mapping rows alone.
                if (srcMatchEntry.length > 1) {
                    this.delEntityMapEntry("matchsrcfieldval".equals(key) ? "srcfield" : "targetfield");
                }
                break;
            case "fbtagfield":
                // Same early-return rule as the match fields: nothing happens if the value is
                // unchanged or there was no previous allowed field.
                if (!EmptyUtil.isEmpty(newValue) && newValue.equals(oldValue)
                        || !EmptyUtil.isNoEmpty(oldValue)) {
                    return;
                }
                DynamicObjectCollection entryEntitys = getModel().getEntryEntity("entryentity");
                // A mapping row that targets the allowed field just replaced in allowentryentity
                // is blanked, since fieldMapSet offers that field only while it is listed.
                for (int i = 0; i < entryEntitys.size(); i++) {
                    DynamicObject entryDo = entryEntitys.get(i);
                    String fieldPropVal = entryDo.getString("targetfield");
                    if (((String) oldValue).equals(fieldPropVal)) {
                        this.getModel().setValue("targetfield", " ",
                                i);
                        this.getModel().setValue("targetfieldname", " ",
                                i);
                    }
                }
                break;
            default:
                break;

        }

    }
    /**
     * 删除字段映射设置
     * @param fieldProp 字段属性
     */
    void delEntityMapEntry(String fieldProp) {
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entryDo = entryEntitys.get(i);
            String fieldPropVal = entryDo.getString(fieldProp);
            if (EmptyUtil.isEmpty(fieldPropVal)) {
                continue;
            }
            String[] fieldPropValArr = fieldPropVal.split("\\.");
            if (fieldPropValArr.length > 1) {
                this.getModel().setValue(fieldProp,
                        " ",
                        i);
                this.getModel().setValue(fieldProp + "name",
                        " ",
                        i);
            }
        }

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // The grid's condition is written into the model here, before save runs, so that the saved
        // data carries the filter currently shown in the grid.
        if ("save".equals(op.getOperateKey())) {
            FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();

            // With no filter rows, datafilter_TAG is set to null, and reBuildFilterGrid then
            // starts from an empty FilterCondition on the next bind.
            if (EmptyUtil.isEmpty(filterCondition.getFilterRow())) {
                this.getModel().setValue("datafilter_TAG", null);
            } else {
                CRCondition conditionObj = new CRCondition();
                conditionObj.setFilterCondition(filterCondition);
                String formulaStr = SerializationUtils.toJsonString(conditionObj);
                // The condition is wrapped in a CRCondition before serializing, matching the type
                // that reBuildFilterGrid deserializes; an empty JSON result is stored as a single
                // space.
                this.getModel().setValue("datafilter_TAG", EmptyUtil.isEmpty(formulaStr) ? " " : formulaStr);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Runs only after checkbizrule succeeded; a null or failed operation result opens nothing.
        if ("checkbizrule".equals(operateKey) && null != opResult && opResult.isSuccess()) {
            String opKeyStr = (String) getModel().getValue("checkop");
            DynamicObject bizbill = (DynamicObject) getModel().getValue("tagentity");
            // checkop is treated as a comma-separated list of operation keys, and replaceFirst
            // drops the first comma. For example, ",save,submit" becomes "save,submit", giving the
            // set {save, submit}.
            Set<String> opkeys = Arrays.stream(opKeyStr.replaceFirst(",", "").split(",")).collect(Collectors.toSet());
            // Matches rule sets bound to the EntityMap_NoneBotp rule, to the target entity's
            // primary key, and to any of the checked operation keys.
            QFilter ruleQfilter = new QFilter("opbizrule", "=", "EntityMap_NoneBotp")
                    .and("objecttype", "=", bizbill.getPkValue())
                    .and("entryentity.operationkey", "in", opkeys);
            DynamicObject[] ruleSets = BusinessDataServiceHelper.load("bos_opbizruleset", "id", ruleQfilter.toArray());
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("bos_opbizruleset");
            List<QFilter> qFilterList = new ArrayList<>(10);
            // The list is then filtered by the ids found here, so only the rule sets matched above
            // are shown; ruleQfilter itself is not passed to the list.
            Set<Object> pks = new HashSet<>(ruleSets.length);
            for (DynamicObject ruleSet : ruleSets) {
                pks.add(ruleSet.get("id"));
            }
            qFilterList.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilterList);
            // The list opens in a new main tab in view status, with the toolbar, filter and quick
            // filter hidden.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            this.getView().showForm(showParameter);
        }

    }
    @Override
    public void click(EventObject evt) {
        // Each picker needs its entity chosen first. Source pickers read srcentity; target and
        // allowed-field pickers read tagentity. If that entity is empty, a localized
        // KDBizException stops the click before any selector opens.
        String key = ((Control) evt.getSource()).getKey();
        if ("srcfieldname".equals(key) || "entrysrcfield".equals(key) || "matchsrcfield".equals(key)) {
            DynamicObject bizEntity = (DynamicObject) this.getModel().getValue("srcentity");
            if (EmptyUtil.isEmpty(bizEntity)) {
                throw new KDBizException(ResManager.loadKDString("请先选择源单实体。", "EntityMapModelProp_01", "tmc-fbd-formplugin"));
            }
            this.showProps(key, bizEntity);
        } else if ("targetfieldname".equals(key) || "entrytagfield".equals(key) || "matchtagfield".equals(key)) {
            DynamicObject bizEntity = (DynamicObject) this.getModel().getValue("tagentity");
            if (EmptyUtil.isEmpty(bizEntity)) {
                throw new KDBizException(ResManager.loadKDString("请先选择目标实体。", "EntityMapModelProp_03", "tmc-fbd-formplugin"));
            }
            this.showProps(key, bizEntity);
        } else if ("fbtagfieldname".equals(key)) {
            DynamicObject bizEntity = (DynamicObject) this.getModel().getValue("tagentity");
            if (EmptyUtil.isEmpty(bizEntity)) {
                throw new KDBizException(ResManager.loadKDString("请先选择目标实体。", "EntityMapModelProp_03", "tmc-fbd-formplugin"));
            }
            this.showProps(key, bizEntity);
        }
    }


    /**
     * The selector returns "value,caption". Part [0] goes into the stored value field and part [1]
     * into the text field that was clicked. For example, "billno,Bill No." sets matchsrcfieldval
     * to "billno" and matchsrcfield to "Bill No.". Return data that is null or has no comma is
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String returnData = (String) e.getReturnData();
        switch (e.getActionId()) {
            case "matchsrcfield":
                if (returnData != null && returnData.contains(",")) {
                    // The value is set before the caption, so the propertyChanged case for
                    // matchsrcfieldval (clearing entry-based mappings) runs as part of this write.
                    this.getModel()
                            .setValue(
                                    "matchsrcfieldval",
                                    returnData.split(",")[0]);
                    this.getModel().setValue(
                            "matchsrcfield",
                            returnData.split(",")[1]);
                }
                break;
            case "matchtagfield":
                if (returnData != null && returnData.contains(",")) {
                    this.getModel()
                            .setValue(
                                    "matchtagfieldval",
                                    returnData.split(",")[0]);
                    this.getModel().setValue(
                            "matchtagfield",
                            returnData.split(",")[1]);
                }
                break;
            case "entrysrcfield":
                if (returnData != null && returnData.contains(",")) {
                    // The result is written to the entry relation row that is current when the
                    // selector closes, which is the row whose picker button was clicked.
                    int curIndex = this.getModel().getEntryCurrentRowIndex("entryrelation");
                    this.getModel()
                            .setValue(
                                    "entrysrcfieldval",
                                    returnData.split(",")[0], curIndex);
                    this.getModel().setValue(
                            "entrysrcfield",
                            returnData.split(",")[1], curIndex);
                }
                break;
            case "entrytagfield":
                if (returnData != null && returnData.contains(",")) {
                    int curIndex = this.getModel().getEntryCurrentRowIndex("entryrelation");
                    this.getModel()
                            .setValue(
                                    "entrytagfieldval",
                                    returnData.split(",")[0], curIndex);
                    this.getModel().setValue(
                            "entrytagfield",
                            returnData.split(",")[1], curIndex);
                }
                break;
            case "srcfieldname":
                if (returnData != null && returnData.contains(",")) {
                    // Field mapping pickers write into the current row of entryentity, setting the
                    // field key and then its display name.
                    int curIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getModel()
                            .setValue(
                                    "srcfield",
                                    returnData.split(",")[0], curIndex);
                    this.getModel()
                            .setValue(
                                    "srcfieldname",
                                    returnData.split(",")[1], curIndex);
                }
                break;
            case "targetfieldname":
                if (returnData != null && returnData.contains(",")) {
                    int curIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getModel()
                            .setValue(
                                    "targetfield",
                                    returnData.split(",")[0], curIndex);
                    this.getModel().setValue(
                            "targetfieldname",
                            returnData.split(",")[1], curIndex);
                }
                break;
            case "fbtagfieldname":
                if (returnData != null && returnData.contains(",")) {
                    // Writes into the current allowentryentity row; setting fbtagfield first fires
                    // propertyChanged, which blanks mapping rows that targeted the replaced field.
                    int curIndexFd = this.getModel().getEntryCurrentRowIndex("allowentryentity");
                    this.getModel()
                            .setValue(
                                    "fbtagfield",
                                    returnData.split(",")[0], curIndexFd);
                    this.getModel().setValue(
                            "fbtagfieldname",
                            returnData.split(",")[1], curIndexFd);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Builds both values as "source->target(biztype)". For example, source name "Payment" number
     * "pay", target name "Receipt" number "rec" and biz type "x" give the number "pay->rec(x)",
     * and a name with the display name of "x" in the brackets. Nothing is written unless all three
     * values are non-empty.
     */
    void autoSetNameAndNum() {
        DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");
        DynamicObject tagEntity = (DynamicObject) this.getModel().getValue("tagentity");
        String bizType = (String) this.getModel().getValue("biztype");
        if (EmptyUtil.isNoEmpty(srcEntity)
                && EmptyUtil.isNoEmpty(tagEntity)
                && EmptyUtil.isNoEmpty(bizType)) {
            String name = String.format("%1$s->%2$s(%3$s)",
                    srcEntity.getString("name"),
                    tagEntity.getString("name"),
                    BizRangeTypeEnum.getNameByVal(bizType));
            String number = String.format(
                    "%1$s->%2$s(%3$s)",
                    srcEntity.getString(
                            "number"),
                    tagEntity.getString(
                            "number"),
                    bizType);
            this.getModel().setValue("name", name);
            this.getModel().setValue("number", number);

        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("allowentryentity".equals(entryName)) {
            int[] idxs = e.getRowIndexs();
            List<String> needDelFiledList = new ArrayList<>(10);
            for (int idx : idxs) {
                DynamicObject deletedRow = this.getModel().getEntryRowEntity(entryName, idx);
                needDelFiledList.add(deletedRow.getString("fbtagfield"));
            }
            // An empty selection yields an empty list and returns without touching the mapping
            // rows.
            if (needDelFiledList.size() <= 0) {
                return;
            }
            DynamicObjectCollection entryEntitys = getModel().getEntryEntity("entryentity");
            // Any mapping row whose targetfield is one of the removed allowed fields is blanked,
            // the same rule the fbtagfield case of propertyChanged applies on edit.
            for (int i = 0; i < entryEntitys.size(); i++) {
                DynamicObject entryDo = entryEntitys.get(i);
                String fieldPropVal = entryDo.getString("targetfield");
                if (needDelFiledList.contains(fieldPropVal)) {
                    this.getModel().setValue("targetfield", " ",
                            i);
                    this.getModel().setValue("targetfieldname", " ",
                            i);
                }
            }
        }

    }

    /**
     * Builds the grid columns from the target entity's runtime metadata, then loads the saved
     * condition or an empty one. Without a target entity, the grid is left as it is.
     */
    private void reBuildFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        DynamicObject tagEntity = (DynamicObject) this.getModel().getValue("tagentity");
        if (tagEntity == null) return;
        String entityNumber = tagEntity.getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);


        filterGrid.setFilterColumns(cols);
        filterGrid.setEntityNumber(entityNumber);
        String conditionJson = (String) this.getModel().getValue("datafilter_TAG");
        if (EmptyUtil.isNoEmpty(conditionJson)) {
            // The saved JSON is a serialized CRCondition; if it holds no FilterCondition, the grid
            // keeps the columns just set without a condition value.
            CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson,
                    CRCondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                filterGrid.SetValue(filterCondition);
            }
        } else {
            FilterCondition filterCondition = new FilterCondition();
            filterGrid.SetValue(filterCondition);
        }
        this.getView().updateView("ffiltergrid");
    }

    /**
     * Refreshes both attachment combos, but only while the biz type is an attachment type;
     * otherwise the combos are not touched.
     */
    private void reBulildAttachInfo() {
        //重置附件属性下拉框
        if (BizRangeTypeEnum.isAttachment((String) this.getModel().getValue("biztype"))) {
            setDefaultAttachEnum((DynamicObject) this.getModel().getValue("srcentity"), "srcattach");
            setDefaultAttachEnum((DynamicObject) this.getModel().getValue("tagentity"), "tagattach");
        }
    }

    /**
     * Resets the grid to an empty condition and blanks the stored condition, so neither the view
     * nor the model keeps the old filter.
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        this.getModel().setValue("datafilter_TAG", " ");
        this.getView().updateView("ffiltergrid");

    }

    /**
     * Starts from a common setup: single selection, no reference properties, entry keys used as
     * prefixes, leaf nodes only and no primary key field. The branch chosen by the clicked key
     * then adjusts this setup before the selector opens.
     */
    private void showProps(String key, DynamicObject bizEntity) {
        SelectEntityPropParam param = SelectEntityPropParam
                .build(bizEntity.getString("number"), this.getView(), this, key)
                .setMultiSelect(false)
                .setIncludeRefProp(false)
                .setIncludeEntryEntityAsKeyPrefix(true)
                .setSelectNodeType("leafNode")
                .setIncludePKField(false);
        String billrelationtype = (String) this.getModel().getValue("billrelationtype");
        if ("matchsrcfield".equals(key) || "matchtagfield".equals(key)) {
            headMatchSet(key, param, billrelationtype);
        } else if ("srcfieldname".equals(key) || "targetfieldname".equals(key)) {
            fieldMapSet(key, bizEntity, param, billrelationtype);
        } else if ("entrysrcfield".equals(key) || "entrytagfield".equals(key)) {
            entryMatchSet(param);
        } else if ("fbtagfieldname".equals(key)) {
            // The fixed field keys (organization, amounts, source bill, audit and status fields,
            // id, billno) are placed under the false key of the def-props map, the same key
            // setDefautParm uses for audit fields.
            HashMap<Boolean, List<String>> forbdProps = new HashMap<>();
            List<String> fbFieldList = new ArrayList<>(10);
            fbFieldList.addAll(Arrays.asList("org,company,currency,amount,locamt,exchangerate,sourcebillid,sourcebilltype,sourcebillnumber,isinit,isvoucher".split(",")));
            fbFieldList.addAll(Arrays.asList("disabler,disabledate,enabler,enabledate,creator,modifier,auditor,auditdate,modifytime,createtime".split(",")));
            fbFieldList.addAll(Arrays.asList("id", "billno", "billstatus", "status"));
            forbdProps.put(false, fbFieldList);
            param.setDefProps(forbdProps);
            param.setIncludeEntity(true);
            param.setIncludePKField(false);
        }

        SelectEntityPropHelper.showSelectProps(param);
    }

    /**
     * Resolves the form id from the entity number, reads the runtime form metadata, and returns
     * the entity metadata that form refers to.
     */
    private EntityMetadata getEntityMetadata(String entity) {
        MetadataReader reader = new MetadataReader();
        String formId = reader.loadIdByNumber(entity, MetaCategory.Form);
        FormMetadata formMetadata
                = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        return (EntityMetadata) MetadataDao.readRuntimeMeta(formMetadata.getEntityId(), MetaCategory.Entity);
    }

    /**
     * Fills the combo with one item per attachment panel on the entity's form, captioned
     * "name(key)" with the key as value. It then selects the first item, or "attachmentpanel" when
     * the form has none. A null entity changes nothing, so the combo keeps its earlier items.
     */
    private void setDefaultAttachEnum(DynamicObject entityDo, String attachProp) {
        if (null != entityDo) {
            String entity = entityDo.getString("number");
            ComboEdit attachPropEdit = this.getControl(attachProp);
            MetadataReader reader = new MetadataReader();
            String formId = reader.loadIdByNumber(entity, MetaCategory.Form);
            FormMetadata formMetadata
                    = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            // The panel keys become map keys; "first" below follows the iteration order of the map
            // returned by toMap, which is not tied to the form's layout order.
            Map<String, String> attachMentKeys = formMetadata.getItems()
                    .stream()
                    .filter(o -> (o instanceof AttachmentPanelAp))
                    .filter(EmptyUtil::isNoEmpty)
                    .map(o -> (AttachmentPanelAp) o)
                    .collect(Collectors.toMap(AbstractElement::getKey, o -> o.getName().getLocaleValue()));
            List<ComboItem> comboItems = new ArrayList<>(attachMentKeys.size());
            for (Map.Entry<String, String> entryMap : attachMentKeys.entrySet()) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(String.format("%1$s(%2$s)", entryMap.getValue(), entryMap.getKey())));
                comboItem.setValue(entryMap.getKey());
                comboItems.add(comboItem);
            }

            attachPropEdit.setComboItems(comboItems);
            if (EmptyUtil.isNoEmpty(comboItems)) {
                this.getModel().setValue(attachProp, (comboItems.get(0)).getValue());
            } else {
                this.getModel().setValue(attachProp, "attachmentpanel");
            }


        }
    }

    /**
     * Entry relation pickers show entry fields only, limited to basedata, long and string types;
     * for a "byone" row, non-leaf nodes are selected instead of leaves.
     */
    private void entryMatchSet(SelectEntityPropParam param) {
        param.setIncludeHead(false);
        param.setIncludeEntity(true);
        int curIndex = getModel().getEntryCurrentRowIndex("entryrelation");
        String relationType = (String) this.getModel().getValue("relationtype", curIndex);
        if ("byone".equals(relationType)) {
            param.setSelectNodeType("noLeafNode");
        }
        param.setPropTypes(
                new EntityPropTypeEnum[]{EntityPropTypeEnum.BASEDATA,
                        EntityPropTypeEnum.LONG, EntityPropTypeEnum.STRING});
    }

    /**
     * Restricts the selector to the row's property type ("all" means no type restriction) and to
     * the entries the match settings allow. If proptype is empty, a localized KDBizException stops
     * the picker before any other check.
     */
    private void fieldMapSet(String key, DynamicObject bizEntity, SelectEntityPropParam param, String billrelationtype) {
        int curIndex = getModel().getEntryCurrentRowIndex("entryentity");
        String proptype = (String) this.getModel().getValue("proptype", curIndex);
        if (EmptyUtil.isEmpty(proptype)) {
            throw new KDBizException(ResManager.loadKDString("请先选择属性类型。", "EntityMapModelProp_02", "tmc-fbd-formplugin"));
        }
        if (!"all".equals(proptype)) {
            param.setPropTypes(
                    new EntityPropTypeEnum[]{EntityPropTypeEnum.getEnum(proptype)});
        }
        String matchSrcFieldVal = (String) this.getModel().getValue("matchsrcfieldval");
        String matchTagFieldVal = (String) this.getModel().getValue("matchtagfieldval");
        param.setIncludeEntity(true);
        List<String> srcEntryProps = new ArrayList<>(10);
        List<String> tagEntryProps = new ArrayList<>(10);
        // With entries, each entry relation row contributes an entry key: a "byone" row adds its
        // value as is, any other row adds the part before the dot. For example,
        // "entryentity.srcid" adds "entryentity".
        if ((Boolean) this.getModel().getValue("ishasentry")) {
            DynamicObjectCollection entryRelations = getModel().getEntryEntity("entryrelation");
            for (DynamicObject entryRelation : entryRelations) {
                String relationType = entryRelation.getString("relationtype");
                String entrySrcfieldVal = entryRelation.getString("entrysrcfieldval");
                String entryTagfieldVal = entryRelation.getString("entrytagfieldval");
                if ("byone".equals(relationType)) {
                    srcEntryProps.add(entrySrcfieldVal);
                    tagEntryProps.add(entryTagfieldVal);
                } else {
                    srcEntryProps.add(entrySrcfieldVal.split("\\.")[0]);
                    tagEntryProps.add(entryTagfieldVal.split("\\.")[0]);

                }
            }
        } else {
            // Without entries, an entry key is taken only from a dotted header match value, so a
            // header match such as "billno" allows no entry at all.
            String[] splitSrc = matchSrcFieldVal.split("\\.");
            if (splitSrc.length > 1) {
                srcEntryProps.add(splitSrc[0]);
            }
            String[] splitTag = matchTagFieldVal.split("\\.");
            if (splitTag.length > 1) {
                tagEntryProps.add(splitTag[0]);
            }

        }

        if ("srcfieldname".equals(key)) {
            if (EmptyUtil.isEmpty(matchSrcFieldVal)) {
                throw new KDBizException(ResManager.loadKDString("请先选择源实体匹配属性。", "EntityMapModelProp_05", "tmc-fbd-formplugin"));
            }
            // For h2e_sid, entity nodes are excluded from the source picker; the target side does
            // the same for e2h_tid.
            if ("h2e_sid".equals(billrelationtype)) {
                param.setIncludeEntity(false);
            }
            param.setDefEntryProps(srcEntryProps);
        } else {
            if (EmptyUtil.isEmpty(matchTagFieldVal)) {
                throw new KDBizException(ResManager.loadKDString("请先选择目标实体匹配属性。", "EntityMapModelProp_04", "tmc-fbd-formplugin"));
            }
            if ("e2h_tid".equals(billrelationtype)) {
                param.setIncludeEntity(false);
            }
            param.setDefEntryProps(tagEntryProps);

            HashMap<Boolean, List<String>> defProps = new HashMap<>(16);
            // Collects the extension fields of every entity in the target metadata. Entry fields
            // get their entry key as a prefix, so "ext1" in entry "entryentity" becomes
            // "entryentity.ext1", while a header field stays as "ext1".
            EntityMetadata entityMetadata = getEntityMetadata(bizEntity.getString("number"));
            List<String> extFileds = new ArrayList<>(10);
            List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
            for (Entity<?, ?> entity : entitys) {
                String headProp = entity.getKey();
                List<String> fields = entity.getItems().stream()
                        .filter(AbstractElement::isExt)
                        .map(AbstractElement::getKey)
                        .filter(EmptyUtil::isNoEmpty)
                        .map(o ->
                                entity instanceof EntryEntity ? String.format("%s.%s", headProp, o) : o)
                        .collect(Collectors.toList());
                extFileds.addAll(fields);
            }
            DynamicObjectCollection allowEntryEntity = getModel().getEntryEntity("allowentryentity");
            // The fields listed in allowentryentity join the extension fields; this is why
            // blanking or deleting an allowed field also clears the mappings that target it.
            if (EmptyUtil.isNoEmpty(allowEntryEntity)) {
                List<String> fbFieldList = allowEntryEntity.stream().map(o -> o.getString("fbtagfield"))
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(fbFieldList)) {
                    extFileds.addAll(fbFieldList);
                }
            }
            // The whole list goes under the true key of the def-props map.
            defProps.put(true, extFileds);


            param.setDefProps(defProps);

        }
    }

    /**
     * Always includes the primary key field and chooses settings from the clicked key and the bill
     * relation type. The source picker with h2h_sid or h2e_sid, and the target picker with h2h_tid
     * or e2h_tid, get id and billno as def props; the target case also excludes entity nodes. The
     * four other listed pairs call setDefautParm, and two of them show entries only without the
     * head. Any other pair gets no further changes.
     */
    private static void headMatchSet(String key, SelectEntityPropParam param, String billrelationtype) {
        HashMap<Boolean, List<String>> idBillnoProps = new HashMap<>();
        idBillnoProps.put(true, Arrays.asList("id", "billno"));
        param.setIncludePKField(true);
        if ("matchsrcfield".equals(key) && ("h2h_sid".equals(billrelationtype) || "h2e_sid".equals(billrelationtype))) {
            param.setDefProps(idBillnoProps);
        } else if ("matchtagfield".equals(key)
                && (("h2h_tid".equals(billrelationtype)
                || "e2h_tid".equals(billrelationtype)))) {
            param.setDefProps(idBillnoProps);
            param.setIncludeEntity(false);

        } else if ("matchsrcfield".equals(key)
                && (("h2h_tid".equals(billrelationtype)))) {
            setDefautParm(param, idBillnoProps);
            param.setIncludeEntity(false);
        } else if ("matchtagfield".equals(key)
                && (("h2h_sid".equals(billrelationtype)))) {
            setDefautParm(param, idBillnoProps);
            param.setIncludeEntity(false);
        } else if ("matchsrcfield".equals(key)
                && (("e2h_tid".equals(billrelationtype)))) {
            setDefautParm(param, idBillnoProps);
            param.setIncludeEntity(true);
            param.setIncludeHead(false);
        } else if ("matchtagfield".equals(key)
                && (("h2e_sid".equals(billrelationtype)))) {
            setDefautParm(param, idBillnoProps);
            param.setIncludeEntity(true);
            param.setIncludeHead(false);
        }
    }

    /**
     * Limits property types to basedata, long, string and bill, and adds the audit and
     * enable/disable field keys to the given map under the false key.
     */
    private static void setDefautParm(SelectEntityPropParam param, HashMap<Boolean, List<String>> idBillnoProps) {
        param.setPropTypes(
                new EntityPropTypeEnum[]{EntityPropTypeEnum.BASEDATA,
                        EntityPropTypeEnum.LONG, EntityPropTypeEnum.STRING,
                        EntityPropTypeEnum.BILL});
        idBillnoProps.put(false, Arrays.asList("disabler,disabledate,enabler,enabledate,creator,modifier,auditor,auditdate,modifytime,createtime".split(",")));
    }

}
