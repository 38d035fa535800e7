/*
 * Validates attachment type records before save and records errors per entity through
 * addErrorMessage rather than throwing. A record fails if it has no entry rows, if a row marked
 * must-upload has no check node, if two rows share an attachment name, or if its number already
 * belongs to a different stored record. A single query loads every stored record whose number
 * appears in the batch into a number-to-id map. Each entity's number check then reuses that map,
 * and the helper supplies the repeated names.
 */
package kd.tmc.fbd.business.validate.attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>附件分类保存校验器</p>
 *
 */
public class AttachmentTypeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Lists the header and entry fields that validate and getRepeatAttachNameList read.
        List<String> selector = new ArrayList<>();
        selector.add("number");
        selector.add("entryentity");
        selector.add("attachname");
        selector.add("id");
        selector.add("ismustupload");
        selector.add("atoperatenode");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // This map stays empty when no stored record matches, so the duplicate-number check at the
        // end of the loop then never fires.
        Map<String, Long> numberAndIdMap = new HashMap<>(8);
        List<String> numberList = Arrays.stream(dataEntities).map(dataEntity ->
                dataEntity.getDataEntity().getString("number")).collect(Collectors.toList());
        // 查询已存在的相同编码的附件分类
        DynamicObject[] attachmentTypeList = TmcDataServiceHelper.load("fbd_attachmenttype", "id,number",
                new QFilter[] {new QFilter("number", "in", numberList.toArray())});
        if (EmptyUtil.isNoEmpty(attachmentTypeList)) {
            // The merge function keeps the first id if two stored records share one number.
            numberAndIdMap = Arrays.stream(attachmentTypeList).collect(Collectors.toMap(d -> d.getString("number"), d -> d.getLong("id"), (o1, o2) -> o1, HashMap::new));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            // With no rows, only this message is added; continue skips the row, name and number
            // checks for this entity.
            if (EmptyUtil.isEmpty(entries)) {
                String msg = ResManager.loadKDString("保存失败，没有附件分类信息。", "AttachmentTypeSaveValidator_2", "tmc-fbd-business", new Object[0]);
                addErrorMessage(dataEntity, msg);
                continue;
            }
            // This is a 1-based row index for the message, so the third row reports 3.
            int count = 1;
            for (DynamicObject entry : entries) {
                // Each failing row adds its own message, so several rows can produce several
                // errors on one entity.
                if (entry.getBoolean("ismustupload") && EmptyUtil.isEmpty(entry.getString("atoperatenode"))) {
                    String msg = ResManager.loadKDString("附件分类信息第{0}行“必传校验节点”不能为空。", "AttachmentTypeSaveValidator_3", "tmc-fbd-business", new Object[]{count});
                    addErrorMessage(dataEntity, msg);
                }
                count++;
            }
            List<String> repeatAttachNameList = getRepeatAttachNameList(data);
            if (EmptyUtil.isNoEmpty(repeatAttachNameList)) {
                StringBuilder res = new StringBuilder();
                // Joins the names with a full-width comma, so ["A","B"] becomes "A，B" in the
                // message.
                for (int i = 0; i < repeatAttachNameList.size(); i++) {
                    if (i > 0) {
                        res.append("，");
                    }
                    res.append(repeatAttachNameList.get(i));
                }
                String msg = ResManager.loadKDString("保存失败，附件分类名称（{0}）重复。", "AttachmentTypeSaveValidator_0", "tmc-fbd-business",
                        res.toString());
                addErrorMessage(dataEntity, msg);
            }

            // The check passes when the number maps to this record's own id, so re-saving a record
            // with an unchanged number is allowed.
            if (numberAndIdMap.containsKey(data.getString("number")) && data.getLong("id") != numberAndIdMap.get(data.getString("number"))) {
                String msg = ResManager.loadKDString("“编码” 值 “{0}” 已存在，请输入其他值。",
                        "AttachmentTypeSaveValidator_1", "tmc-fbd-business",  data.getString("number"));
                addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 获取重复的附件分类名称
     * @param data 数据包
     * @return 重复的附件分类名称
     */
    private List<String> getRepeatAttachNameList(DynamicObject data) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        // Groups rows by attachment name and keeps one name from each group with more than one
        // row; the order of the result follows the grouping map, not the row order.
        return entries.stream().map(e -> e.getString("attachname"))
                .collect(Collectors.groupingBy(name -> name))
                .values().stream().filter(l -> l.size() > 1).map(l -> l.get(0))
                .collect(Collectors.toList());
    }
}
