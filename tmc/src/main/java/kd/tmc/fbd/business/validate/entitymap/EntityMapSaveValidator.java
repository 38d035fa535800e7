/*
 * Checks entity-map model records before they are saved and adds a localized error message to each
 * record that breaks a rule. validate runs five independent checks per record. They cover the
 * match properties against the bill relation type and the field-mapping rows against the entry
 * relations. They also compare the mapped property types through entity metadata, reject amount
 * fields among the allowed target fields, keep the custom-edit operation exclusive, and query the
 * database so that only one enabled model exists per target entity and business type. getSelector
 * must list every field these checks read so that it is loaded. getFieldInfoPair is the one place
 * that throws instead of adding a message.
 */
package kd.tmc.fbd.business.validate.entitymap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillRelationTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 实体关系映射模型保存校验器
 */
public class EntityMapSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Declares the fields loaded into each data entity before validate runs. Every name read
     * through getString, getBoolean or getDynamicObjectCollection below has to appear here.
     */
    @Override
    public List<String> getSelector() {
        // Starts from the parent's selector list and appends to it, so the returned list must be
        // mutable.
        List<String> list = super.getSelector();
        list.add("biztype");
        // 源实体标识
        list.add("srcentity");
        // 目标实体标识
        list.add("tagentity");
        list.add("checkop");
        // 单据间关系的类型
        list.add("billrelationtype");
        // 源实体匹配字段的值
        list.add("matchsrcfieldval");
        // 目标实体匹配字段的值
        list.add("matchtagfieldval");
        // 是否有分录
        list.add("ishasentry");
        // 分录关系
        list.add("entryrelation");
        list.add("billrelationtype");
        list.add("entryentity");
        // Dotted names select sub-fields of entry rows. The entryentity sub-fields are read by
        // validateEntryField and validateCodeType.
        list.add("entryentity" + "." + "proptype");
        list.add("entryentity" + "." + "srcfield");
        list.add("entryentity" + "." + "targetfield");
        list.add("srcattach");
        list.add("tagattach");
        list.add("allowentryentity");
        // fbtagfield is the only allowentryentity sub-field read, in validateAllowFeild.
        list.add("allowentryentity" + "." + "fbtagfield");
        // These entryrelation sub-fields feed the entry link set built in validateEntryField.
        list.add("entryrelation.relationtype");
        list.add("entryrelation.entrysrcfieldval");
        list.add("entryrelation.entrytagfieldval");

        return list;
    }

    /**
     * Each record goes through every check in turn. A check that finds a problem only returns from
     * itself, so one record can collect messages from several checks.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException{

        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject info = dataEntity.getDataEntity();
            // Both references may be empty. The metadata-based checks and the duplicate query then
            // skip themselves, while validateEntryField and validateCheckOp still run.
            DynamicObject srcEntity = info.getDynamicObject("srcentity");
            DynamicObject tagEntity = info.getDynamicObject("tagentity");
            this.validateEntryField(dataEntity,  info);

            this.validateCodeType( dataEntity, info, srcEntity, tagEntity );
            this.validateAllowFeild( dataEntity, info, tagEntity );
            this.validateCheckOp(dataEntity, info);
            this.validateDataIsHas( dataEntity, info, srcEntity, tagEntity );
        }

    }

    /**
     *
     * 业务操作互斥性校验
     *  1. 【自定义编辑】与下拉选项其它操作互斥；
     */
    private void validateCheckOp(ExtendedDataEntity dataEntity, DynamicObject info) {
        // 业务操作为 自定义编辑 且 存在其它单据操作类型时
        String checkops =info.getString( "checkop" );
        // replaceFirst drops only the first comma, so a value such as ",handedit,save" becomes
        // "handedit,save" and then the set {handedit, save}. Collecting into a set also merges
        // repeated operations.
        Set<String> opList = Arrays.stream(checkops.replaceFirst(",","").split(","))
                                     .collect(Collectors.toSet());
        // handedit on its own passes. With the example above the set has two members, so the error
        // is added.
        if(opList.contains("handedit") && opList.size() > 1){
            this.addErrorMessage( dataEntity,
                                  ResManager.loadKDString( "目标实体业务操作的[自定义编辑]和其他下拉选项不能同时存在。",
                                  "EntityMapSaveValidator_22",  "tmc-fbd-business", new Object[0]) );

        }

    }

    /**
     * 校验匹配字段的值
     * 1. 不能为空
     * 2.若头头关系则源实体和目标实体的匹配字段都为单据头属性
     * 3.若头分关系则源实体的匹配字段为头实体且目标实体的匹配字段为分录上实体
     * 4.若分头关系则源实体的匹配字段为分录上实体且目标实体的匹配字段为头实体
     * 5.属性值映射中的分录字段须与匹配属性的分录一致，并出现在单据匹配关系配置中
     */
    private void validateEntryField(ExtendedDataEntity dataEntity, DynamicObject info) {

        // 源实体匹配字段的值
        String srcMatchFieldVal = info.getString( "matchsrcfieldval" );
        // 目标实体匹配字段的值
        String tagMatchfieldval = info.getString( "matchtagfieldval" );
        // 单据间关系的类型
        String billRelationType = info.getString( "billrelationtype" );

        // Both match properties are required. Returning here skips every later rule in this
        // method, including the field-mapping checks.
        if(EmptyUtil.isEmpty(srcMatchFieldVal) || EmptyUtil.isEmpty(tagMatchfieldval)){
            this.addErrorMessage( dataEntity,
                                  ResManager.loadKDString ("源实体和目标实体匹配属性不能为空",
                                  "EntityMapSaveValidator_01",  "tmc-fbd-business", new Object[0]));
            return;
        }
        // A match value of one segment, such as "billno", is a header property. A value like
        // "entry.field" splits into two or more segments and is treated as an entry property. The
        // dot is escaped because split takes a regex.
        String[] srcMatchFieldArray = srcMatchFieldVal.split("\\.");
        String[] tagMatchFieldArray = tagMatchfieldval.split("\\.");

        // Only these two header properties may serve as the key side of a header-side match.
        List<String> headFieldList = Arrays.asList("id", "billno");
        // These lists gather the entry keys (the first segment) used for matching on each side.
        // They are later checked for duplicates and used to decide which entries the mapping rows
        // may reference.
        List<String> srcEntryFieldList = new ArrayList<>( 10 );
        List<String> tagEntryFieldList = new ArrayList<>( 10 );

        // For both header-to-header types, both sides must be one segment. SID then needs the
        // source to be id or billno, and TID needs the target to be id or billno. No entry key is
        // collected in this branch.
        if( BillRelationTypeEnum.isH2H_SID(billRelationType)
                || BillRelationTypeEnum.isH2H_TID(billRelationType) ){

            // For example, a target of "entryentity.billno" has two segments, so this error is
            // added and the method stops.
            if(srcMatchFieldArray.length > 1 || tagMatchFieldArray.length > 1){
                this.addErrorMessage( dataEntity,
                                      ResManager.loadKDString( "源实体匹配属性和目标实体匹配属性必须配置为单据头的属性。",
                                      "EntityMapSaveValidator_02",  "tmc-fbd-business", new Object[0]));
                return;
            }
            if( BillRelationTypeEnum.isH2H_SID(billRelationType)
                    && ! headFieldList.contains(srcMatchFieldArray[0])){
                this.addErrorMessage( dataEntity,
                                      ResManager.loadKDString( "当单据匹配类型为目标实体包含源实体属性(单据头->单据头)时,源实体匹配属性必须配置为单据头的id或者billno属性。",
                                      "EntityMapSaveValidator_03",  "tmc-fbd-business", new Object[0]) );
                return;
            }
            if( BillRelationTypeEnum.isH2H_TID(billRelationType)
                    && ! headFieldList.contains(tagMatchFieldArray[0])){
                this.addErrorMessage( dataEntity,
                                      ResManager.loadKDString( "当单据匹配类型为源实体包含目标实体属性(单据头->单据头)时,目标实体匹配属性必须配置为单据头的id或者billno属性。",
                                      "EntityMapSaveValidator_04",  "tmc-fbd-business", new Object[0]) );
                return;
            }
        }else if( BillRelationTypeEnum.isH2E_SID(billRelationType) ){
            // Header-to-entry SID needs a one-segment source and a target of at least two
            // segments.
            if(srcMatchFieldArray.length > 1 || tagMatchFieldArray.length <= 1){
                this.addErrorMessage( dataEntity,
                                      ResManager.loadKDString( "当单据匹配类型为目标实体包含源实体属性(单据头->分录)时,源实体匹配属性必须配置为单据头的属性," +
                                                                          "目标实体匹配属性必须配置为分录中的属性。",
                                      "EntityMapSaveValidator_05",  "tmc-fbd-business", new Object[0]) );
                return;
            }
            // 检验源字段是不是单据头上的属性
            if(headFieldList.contains(srcMatchFieldArray[0])){
                // The target's entry key is recorded. For example, "entryentity.srcbillid" adds
                // "entryentity" to the target list.
                tagEntryFieldList.add( tagMatchFieldArray[0] );
            }else{
                this.addErrorMessage( dataEntity,
                                      ResManager.loadKDString( "当单据匹配类型为目标实体包含源实体属性(单据头->分录)时,源实体匹配属性必须配置为单据头的id或者billno属性。",
                                      "EntityMapSaveValidator_06",  "tmc-fbd-business", new Object[0]) );
                return;
            }
        }else if( BillRelationTypeEnum.isE2H_TID(billRelationType) ){
            // Entry-to-header TID mirrors the SID branch: the source must be an entry property and
            // the target a header property.
            if(srcMatchFieldArray.length <= 1 || tagMatchFieldArray.length > 1){
                this.addErrorMessage( dataEntity,
                                      ResManager.loadKDString( "当单据匹配类型为源实体包含目标实体属性(分录->单据头)时,源实体匹配属性必须配置为分录中的属性," +
                                                                          "目标实体匹配属性必须配置为单据头的属性。",
                                      "EntityMapSaveValidator_07",  "tmc-fbd-business", new Object[0]) );
                return;
            }
            // 检验目标字段是不是单据头上的属性
            if(headFieldList.contains(tagMatchFieldArray[0])){
                // Here the source's entry key is recorded instead. Relation types matched by none
                // of the branches pass through with both lists still empty.
                srcEntryFieldList.add( srcMatchFieldArray[0] );
            }else{
                this.addErrorMessage( dataEntity,
                                      ResManager.loadKDString( "当单据匹配类型为源实体包含目标实体属性(分录->单据头)时,目标实体匹配属性必须配置为单据头的id或者billno属性。",
                                      "EntityMapSaveValidator_08",  "tmc-fbd-business", new Object[0]) );
                return;
            }

        }

        // Entry relations are read only when ishasentry is set. Otherwise entryLinks stays empty
        // and only the header match can add entry keys.
        DynamicObjectCollection entryRelation = info.getDynamicObjectCollection( "entryrelation" );
        Set<ThreeTuple<String, String, String>> entryLinks = new HashSet<>( 10 );
        if( info.getBoolean( "ishasentry" ) ){
            for(DynamicObject relationInfo : entryRelation){
                String relationType = relationInfo.getString( "relationtype" );
                String entrySrcFieldval = relationInfo.getString ("entrysrcfieldval" );
                String entryTagFieldval = relationInfo.getString ("entrytagfieldval" );

                // Rows missing any of the three values are ignored entirely, so they neither
                // create a link nor add an entry key.
                if(EmptyUtil.isAnyoneEmpty( relationType, entrySrcFieldval, entryTagFieldval )){
                    continue;
                }
                // The full relation values are kept for the per-row lookup further down. The key
                // lists get only the entry prefix.
                entryLinks.add( new ThreeTuple<>(relationType, entrySrcFieldval, entryTagFieldval) );
                srcEntryFieldList.add( entrySrcFieldval.split("\\.")[0] );
                tagEntryFieldList.add(entryTagFieldval.split("\\.")[0]);
            }
        }
        // Duplicates show up as a set smaller than its list. For example, under H2E_SID the header
        // match adds "entryentity" to the target list, and a relation targeting "entryentity.x"
        // adds it again. The list then has 2 items and the set has 1, so the second message below
        // fires.
        Set<String> srcEntryFieldSet = new HashSet<>( srcEntryFieldList );
        if(srcEntryFieldSet.size() != srcEntryFieldList.size()){
            this.addErrorMessage( dataEntity, String.format(ResManager.loadKDString(
                    "分录间匹配关系中源分录匹配属性有重复，请检查。",
                    "EntityMapSaveValidator_09",  "tmc-fbd-business", new Object[0])) );
            return;
        }
        Set<String> tagEntryFieldSet = new HashSet<>( tagEntryFieldList );
        if(tagEntryFieldSet.size() != tagEntryFieldList.size()){
            this.addErrorMessage( dataEntity, String.format(ResManager.loadKDString(
                    "分录间匹配关系中目标分录匹配属性有重复，请检查。",
                    "EntityMapSaveValidator_10",  "tmc-fbd-business", new Object[0])) );
            return;
        }

        // Walks the field-value mapping rows. The one-based row number i+1 is used in the
        // messages.
        DynamicObjectCollection entryEntitys = info.getDynamicObjectCollection( "entryentity" );
        List<String> tagValFieldList = new ArrayList<>( 10 );
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entryInfo = entryEntitys.get( i );
            if(EmptyUtil.isEmpty(entryInfo)){
                continue;
            }
            String srcField = entryInfo.getString( "srcfield" );
            String targetField = entryInfo.getString( "targetfield" );
            // A blank target is not collected, so rows still without a target are no duplicates.
            if(EmptyUtil.isNoEmpty(targetField)){
                tagValFieldList.add(  targetField );
            }

            // A row missing either side gets no further checks, though a non-blank target still
            // took part in the duplicate list above.
            if(EmptyUtil.isEmpty(targetField) || EmptyUtil.isEmpty(srcField)){
                continue;
            }
            String[] srcFieldArray = srcField.split( "\\." );
            String[] targetFieldArray = targetField.split( "\\." );
            // 分录实体的源字段对应的头实体应当为源实体匹配的分录实体属性
            if (srcMatchFieldArray.length > 1 && srcFieldArray.length > 1
                    && ! srcFieldArray[0].equals(srcMatchFieldArray[0])) {
                // This check applies only when the source match property is an entry property. A
                // source row of "e2.a" against a match of "e1.id" reports row, e2 and e1.
                this.addErrorMessage( dataEntity,
                                      String.format(ResManager.loadKDString(
                                              "第%1s行的当前实体属性的分录标识[%2s]与分录映射配置中的当前分录实体属性[%3s]不一致，请检查。",
                                              "EntityMapSaveValidator_11",  "tmc-fbd-business", new Object[0]),
                                                           i+1,
                                                            srcFieldArray[0],
                                                            srcMatchFieldArray[0]));

            }
            else if (tagMatchFieldArray.length > 1 && targetFieldArray.length > 1
                    && ! targetFieldArray[0].equals(tagMatchFieldArray[0])) {
                // Mirrors the source check for the target side. It is evaluated only when the
                // source side passed, so a row gets at most one of these two messages.
                this.addErrorMessage( dataEntity,
                                      String.format(ResManager.loadKDString(
                                              "第%1s行的目标实体属性的分录标识[%2s]与分录映射配置中的目标分录实体属性[%3s]不一致，请检查。",
                                              "EntityMapSaveValidator_12",  "tmc-fbd-business", new Object[0]),
                                                           i+1,
                                                            targetFieldArray[0],
                                                            tagMatchFieldArray[0]));
            }
            else {
                // 源属性和目标属性都是分录字段时，必须存在对应的分录间匹配关系
                if(srcFieldArray.length > 1 && targetFieldArray.length > 1) {
                    // Reaching this line with no links means ishasentry was off or every relation
                    // row was incomplete. The row is skipped after the message, so the membership
                    // checks below do not also fire for it.
                    if(entryLinks.size() <= 0){
                        this.addErrorMessage( dataEntity,
                                              String.format(ResManager.loadKDString(
                                                      "第%1s行的源实体属性和目标实体属性都是分录字段时，必须配置分录间匹配关系。",
                                                      "EntityMapSaveValidator_13",  "tmc-fbd-business", new Object[0]),
                                                                   i+1,
                                                                    targetFieldArray[0],
                                                                    tagMatchFieldArray[0]));
                        continue;
                    }
                    // 匹配源实体属性分录和目标实体属性分录是否存在分录间匹配关系
                    Optional< ThreeTuple<String, String, String> > entryMatchSetOl = entryLinks.stream().filter(
                            o -> o.item2.split( "\\." )[0].equals(srcFieldArray[0])
                            && o.item3.split( "\\." )[0].equals(targetFieldArray[0])
                    ).findFirst();
                    // The lookup compares only the entry prefixes of each link's source and target
                    // values, and ignores the relation type. For example, a row "e1.a" to "e2.b"
                    // is satisfied by a link "e1.x" to "e2.y".
                    if(!entryMatchSetOl.isPresent()){
                        this.addErrorMessage( dataEntity,
                                              String.format(ResManager.loadKDString(
                                                      "第%1s行的源实体属性和目标实体属性都是分录字段时，分录间匹配关系必须存在源实体分录和目标实体分录。",
                                                      "EntityMapSaveValidator_14",  "tmc-fbd-business", new Object[0]),
                                                                   i+1,
                                                                    targetFieldArray[0],
                                                                    tagMatchFieldArray[0]));
                        continue;
                    }
                }
                // 属性为分录字段时，该分录必须出现在单据匹配关系配置中
                if( srcFieldArray.length > 1 && ! srcEntryFieldSet.contains( srcFieldArray[0] ) ){
                    // The source entry must be one collected from the match property or the entry
                    // relations. The target check in the else branch runs only when the source
                    // side passes.
                    this.addErrorMessage( dataEntity,
                                          String.format(ResManager.loadKDString(
                                                  "第%1s行属性值映射配置的源实体属性为分录字段，没有出现在单据匹配关系配置中," +
                                                                      "不能配置该属性。",
                                                  "EntityMapSaveValidator_15",  "tmc-fbd-business", new Object[0]),
                                                               i+1) );
                }else if( targetFieldArray.length > 1 && ! tagEntryFieldList.contains( targetFieldArray[0] ) ){
                    // Membership in the list gives the same answer as in tagEntryFieldSet, since
                    // both hold the same keys.
                    this.addErrorMessage( dataEntity,
                                          String.format(ResManager.loadKDString(
                                                  "第%1s行属性值映射配置的目标实体属性为分录字段，没有出现在单据匹配关系配置中," +
                                                                      "不能配置该属性。",
                                                  "EntityMapSaveValidator_16",  "tmc-fbd-business", new Object[0]),
                                                               i+1 ) );

                }
            }
        }

        // Duplicate targets across mapping rows give a single message without a row number. Blank
        // targets were never collected, so they cannot count as duplicates.
        Set<String> tagValFieldSet = new HashSet<>( tagValFieldList );
        if(tagValFieldSet.size() != tagValFieldList.size()){
            this.addErrorMessage( dataEntity,
                                  String.format(ResManager.loadKDString(
                                          "属性值映射配置(核心逻辑)分录中目标实体属性有重复，请检查。",
                                          "EntityMapSaveValidator_23",  "tmc-fbd-business", new Object[0])) );
        }

    }

    /**
     *
     * 校验目标关联分录字段映射
     *  1. 目标关联字段类型为金额不允许配置
     * @param dataEntity 实体缓存
     * @param info 单据信息
     * @param tagEntity 目标实体
     */
    private void validateAllowFeild(ExtendedDataEntity dataEntity, DynamicObject info, DynamicObject tagEntity) {
        // The target entity's number is needed to fetch metadata, so without a target entity
        // nothing is checked.
        if(EmptyUtil.isEmpty(  tagEntity  )){
            return;
        }
        DynamicObjectCollection fbEntryEntity = info.getDynamicObjectCollection( "allowentryentity" );

        for (int i = 0; i < fbEntryEntity.size(); i++) {
            DynamicObject entryInfo = fbEntryEntity.get( i );
            if(EmptyUtil.isEmpty(entryInfo)){
                continue;
            }
            String targetField = entryInfo.getString( "fbtagfield" );

            if(EmptyUtil.isEmpty(targetField)){
                continue;
            }
            String[] targetFieldArray = targetField.split( "\\." );
            // Metadata is looked up once per non-blank row using the target entity number.
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(tagEntity.getString( "number" ))
                    .getProperties();
            boolean isAmoutProp = false;
            // One segment is looked up among the header properties. Two or more segments are
            // looked up as the second segment inside the item type of the entry named by the first
            // segment, and any further segments are ignored.
            if (targetFieldArray.length == 1) {
                IDataEntityProperty fieldProperty = properties.get(targetFieldArray[0]);
                isAmoutProp = fieldProperty instanceof AmountProp;
            } else {
                IDataEntityProperty iDataEntityProperty = properties.get(targetFieldArray[0]);
                // If the first segment is not an entry property, or a name is not found,
                // isAmoutProp stays false and the row passes.
                if (iDataEntityProperty instanceof EntryProp) {
                    DynamicObjectType entryPropType =((EntryProp)iDataEntityProperty).getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection entryPropertys = entryPropType.getProperties();
                    IDataEntityProperty entryProp = entryPropertys.get(targetFieldArray[1]);
                    isAmoutProp = entryProp instanceof AmountProp;
                }
            }
            // Rows are reported individually by one-based position, so several amount rows give
            // several messages.
            if(isAmoutProp){
                this.addErrorMessage( dataEntity,
                                      String.format(ResManager.loadKDString( "目标实体允许配置属性分录的第%s行为金额字段,不允许配置，请检查。",
                                                                                        "EntityMapSaveValidator_17",  "tmc-fbd-business", new Object[0]),
                                                               i+1) );

            }

        }

    }

    /**
     *
     * 校验 目标实体是否存在其他映射配置记录
     * @param dataEntity 实体缓存
     * @param info 单据信息
     * @param srcEntity 源实体
     * @param tagEntity 目标实体
     */
    private void validateDataIsHas(ExtendedDataEntity dataEntity, DynamicObject info, DynamicObject srcEntity, DynamicObject tagEntity ) {
        // Both references are needed, because their numbers are compared and the query filters on
        // the target number.
        if(EmptyUtil.isEmpty(srcEntity) || EmptyUtil.isEmpty(tagEntity) ){
            return;
        }
        // A model mapping an entity onto itself is rejected before any query is run.
        if(tagEntity.getString( "number" ).equals( srcEntity.getString( "number" ) )){
            this.addErrorMessage( dataEntity,
                                  ResManager.loadKDString( "源实体和目标实体不能一样。",
                                  "EntityMapSaveValidator_24",  "tmc-fbd-business", new Object[0]) );
            return;
        }
        // The current record's own id is excluded so that saving an existing record again does not
        // match itself.
        Long id = info.getLong( "id" );
        String bizType = info.getString( "biztype" );
        String tagEntityNumber = tagEntity.getString( "number" );

        // Conflicts are other enabled records of the same business type whose target entity has
        // the same number. Disabled records with that target are allowed.
        QFilter qFilter = new QFilter( "tagentity" + "."
                + "number", "=", tagEntityNumber )
                .and( "id", "!=", id )
                .and( "biztype", "=", bizType )
                .and( "enable", "=", "1" );
        // exists only reports whether at least one matching row is in the fbd_entitymapmodel
        // table, and the message names the target number.
        boolean exists = QueryServiceHelper.exists( "fbd_entitymapmodel", new QFilter[]{qFilter} );
        if(exists){
            this.addErrorMessage( dataEntity,
                                  String.format(ResManager.loadKDString(
                                          "实体映射模型已经存在该业务业务场景,目标实体为%s的记录，不允许重复存在。",
                                          "EntityMapSaveValidator_18",  "tmc-fbd-business", new Object[0]), tagEntityNumber));
        }
    }


    /**
     * 校验两个实体属性是否两个映射属性的类型不一致，分录中做校验
     * @param dataEntity 实体缓存
     * @param info 单据信息
     * @param srcEntity 源实体
     * @param tagEntity 目标实体
     */
    private void validateCodeType(ExtendedDataEntity dataEntity, DynamicObject info, DynamicObject srcEntity, DynamicObject tagEntity ) {
        // Property types are looked up in each entity's metadata, so both references are needed.
        if(EmptyUtil.isEmpty(srcEntity) || EmptyUtil.isEmpty(tagEntity) ){
            return;
        }

        DynamicObjectCollection entryEntitys = info.getDynamicObjectCollection( "entryentity" );

        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entryInfo = entryEntitys.get( i );
            if(EmptyUtil.isEmpty(entryInfo)){
                continue;
            }
            // Only rows whose proptype is all or basedata are compared. getCodeType still runs for
            // every complete row before that filter, so getFieldInfoPair can throw for a row of
            // any proptype.
            String propType = entryInfo.getString( "proptype" );
            List<String> volidPropTypes = Arrays.asList( "all", "basedata" );

            String srcField = entryInfo.getString( "srcfield" );
            String targetField = entryInfo.getString( "targetfield" );

            if(EmptyUtil.isEmpty(targetField) || EmptyUtil.isEmpty(srcField)){
                continue;
            }
            String[] srcFieldArray = srcField.split( "\\." );
            String[] targetFieldArray = targetField.split( "\\." );
            // Each side resolves to a pair of the type's simple name and the base entity id, or to
            // null when the property cannot be resolved. A null on either side skips the row.
            Pair<String, String> srcFieldInfo = this.getCodeType(srcEntity, srcFieldArray);
            Pair<String, String> tagFieldInfo = this.getCodeType(tagEntity, targetFieldArray);
            if(volidPropTypes.contains( propType ) && srcFieldInfo != null && tagFieldInfo != null ){
                String srcKey = srcFieldInfo.getKey();
                String srcVal = srcFieldInfo.getValue();
                String tagKey = tagFieldInfo.getKey();
                String tagVal = tagFieldInfo.getValue();
                // Equal type names and equal base entity ids mean the pair is compatible. For
                // example, ("String","") on both sides passes because non-basedata fields carry an
                // empty id.
                if(srcKey.equals( tagKey ) && tagVal.equals( srcVal )){
                    continue;
                }
                // 类型不同但其中一方为long时不做校验
                if(!srcKey.equals( tagKey )
                        && ("long".equalsIgnoreCase(srcKey) || "long".equalsIgnoreCase(tagKey))){
                    continue;
                }

                // Different type names get the type message. Equal type names that reach this
                // point differ only in base entity id, so they get the base entity message.
                if(!srcKey.equals( tagKey )){
                    this.addErrorMessage( dataEntity,
                                          String.format(ResManager.loadKDString(
                                                  "第%1s行的当前属性类型为%2s与目标属性类型%3s不一致，请检查。",
                                                  "EntityMapSaveValidator_19",  "tmc-fbd-business", new Object[0]),
                                                               i + 1, srcKey, tagKey) );

                }else{
                    this.addErrorMessage( dataEntity,
                                          String.format(ResManager.loadKDString(
                                                  "第%1s行的当前基础资料实体类型为%2s与目标基础资料实体类型%3s不一致，请检查。",
                                                  "EntityMapSaveValidator_20",  "tmc-fbd-business", new Object[0]),
                                                               i + 1, srcVal, tagVal) );
                }
            }
        }
    }

    /**
     * Resolves a split field path the same way validateAllowFeild does. One segment is a header
     * property; otherwise the second segment is read inside the entry named by the first. Returns
     * null for an empty entity number, an empty path, or a first segment that is not an entry
     * property.
     */
    private Pair<String, String> getCodeType(DynamicObject entity, String[] fieldArray){
        String entityNumber = entity.getString( "number" );
        if(StringUtils.isEmpty( entityNumber ) || fieldArray == null || fieldArray.length == 0){
            return null;
        }
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber)
                .getProperties();
        // properties.get may find nothing for an unknown name. getFieldInfoPair then returns null,
        // and the caller skips the row.
        if (fieldArray.length == 1) {
            IDataEntityProperty fieldProperty = properties.get(fieldArray[0]);
            return getFieldInfoPair( fieldProperty );
        } else {
            IDataEntityProperty iDataEntityProperty = properties.get(fieldArray[0]);
            if (iDataEntityProperty instanceof EntryProp) {
                DynamicObjectType entryPropType =((EntryProp)iDataEntityProperty).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryPropertys = entryPropType.getProperties();
                IDataEntityProperty entryProp = entryPropertys.get(fieldArray[1]);
                return getFieldInfoPair(entryProp);
            }
        }
        return null;
    }

    /**
     * Builds the pair from the property's runtime type. Basedata and multi-basedata fields, whose
     * type is DynamicObject, also carry their base entity id, so two basedata fields match only
     * when they point at the same base entity.
     */
    private static Pair<String, String> getFieldInfoPair(IDataEntityProperty fieldProperty) {
        if(fieldProperty == null) {
            return null;
        }
        Class<?> propertyType = fieldProperty.getPropertyType();
        if(EmptyUtil.isNoEmpty( propertyType )){
            String simpleName = propertyType.getSimpleName();
            String baseEntityId = "";
            if("DynamicObject".equals( simpleName)) {

                if (fieldProperty instanceof MulBasedataProp) {
                    baseEntityId = ((MulBasedataProp)fieldProperty).getBaseEntityId();
                }else if(fieldProperty instanceof BasedataProp){
                    baseEntityId = ((BasedataProp)fieldProperty).getBaseEntityId();
                }
            }
            else if("ILocaleString".equals( simpleName)){
                simpleName = "String";
            }
            return Pair.of(simpleName, baseEntityId) ;
        }
        // A property without a type cannot be compared. The exception thrown here propagates out
        // of validate, ending the loop over the remaining records instead of adding a message.
        String errorInfo = String.format(ResManager.loadKDString(
                "不支持配置该属性%s。",
                "EntityMapSaveValidator_21",  "tmc-fbd-business", new Object[0]), fieldProperty.getName());
        throw new KDBizException( errorInfo );
    }

}
