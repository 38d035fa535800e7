/*
 * Compares the variable filter conditions of a user subscription with those of its subscription
 * template before save. getConditionSet parses both filter_tag JSON strings into maps from field
 * name to compare type, and getPropertys finds display names for the template's fields. Each
 * template field can land in one of three lists: missing from the user filter, required not-null
 * but set to null by the user, or given a different compare type. Every non-empty list becomes one
 * error naming its fields. Only compare types are compared, never condition values.
 */
package kd.tmc.fbd.business.validate.subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/*
 * 用户订阅保存校验器
 */
public class UserSubscribeSaveValidator extends AbstractTmcBizOppValidator {
    /***
     * 校验用户订阅与模板的可变条件是否有差异
     * 1.校验cloumStr:用户订阅缺少的模板字段
     * 2.校验noNullStr:模板要求不为空而用户订阅为空的字段
     * 3.校验compareStr:字段条件值不一致
     * @param dataEntities
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String fiterStr = data.getString("filter_tag");
            Map<String, String> conditionMap = getConditionSet(fiterStr);
            // 订阅模板的条件
            DynamicObject subTpl = TmcDataServiceHelper.loadSingleFromCache(data.getDynamicObject("subscribetpl").getPkValue(), "fbd_subscribetpl");
            Map<String, String> tplConditionMap = getConditionSet(subTpl.getString("filter_tag"));
            DynamicObject dataSource = data.getDynamicObject("datasource");
            // Names are fetched only for the template's fields, which is enough because every name
            // appended below comes from a template key.
            Map<String, LocaleString> propertyNames = getPropertys(dataSource.getString("number"), tplConditionMap.keySet());
            //字段缺失
            StringBuilder cloumStr = new StringBuilder(16);
            //字段条件值不一致
            StringBuilder compareStr = new StringBuilder(16);
            //字段条件值为空
            StringBuilder noNullStr = new StringBuilder(16);
            // The maps are HashMaps, so the order of field names inside a message is not fixed.
            for (Map.Entry<String, String> tplCondition : tplConditionMap.entrySet()) {
                String con = tplCondition.getKey();
                //模板中存在而用户订阅中不存在的字段
                if (!conditionMap.containsKey(con)) {
                    // A nested field such as "org.name" is reported under the display name of
                    // "org". The separator appended after each name is trimmed when the message is
                    // built.
                    cloumStr.append(propertyNames.get(con.contains(".") ? con.substring(0, con.indexOf(".")) : con)).append("\u3001");
                    continue;
                }
                String compareType = conditionMap.get(con);
                String tplCompareType = tplCondition.getValue();
                String colunm = con;
                if (colunm.contains(".")) {
                    colunm = colunm.substring(0, con.indexOf("."));
                }
                //模板条件如果设置为字段值不能为空，用户订阅也不能为空
                if (CompareTypeEnum.ISNOTNULL.getId().equals(tplCompareType)) {
                    if (CompareTypeEnum.ISNULL.getId().equals(compareType)) {
                        noNullStr.append(propertyNames.get(colunm)).append("\u3001");
                    }
                } else {
                    if (!tplCondition.getValue().equals(conditionMap.get(con))) {
                        compareStr.append(propertyNames.get(colunm)).append("\u3001");
                    }
                }
            }
            //校验可变条件中字段差异
            if (cloumStr.length() > 0) {
                // The substring drops the single separator character appended after the last name.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u53ef\u53d8\u6761\u4ef6\u4e2d\u5fc5\u987b\u5305\u542b\u5b57\u6bb5\u201c%s\u201d\uff0c\u8bf7\u6dfb\u52a0\u3002", "UserSubscribeSaveValidator_0", "tmc-fbd-business", new Object[0]), cloumStr.substring(0, cloumStr.length() - 1)));
            }
            //校验可变条件【条件值不能为空】差异
            if (noNullStr.length() > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u53ef\u53d8\u6761\u4ef6\u4e2d\u5b57\u6bb5\u201c%s\u201d\u7684\u6761\u4ef6\u503c\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u4fee\u6539\u3002", "UserSubscribeSaveValidator_1", "tmc-fbd-business", new Object[0]), noNullStr.substring(0, noNullStr.length() - 1)));
            }
            //校验可变条件【条件值不一致】差异
            if (compareStr.length() > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u53ef\u53d8\u6761\u4ef6\u4e2d\u5b57\u6bb5\u201c%s\u201d\u7684\u6761\u4ef6\u503c\u548c\u8ba2\u9605\u6a21\u677f\u4e0d\u4e00\u81f4\uff0c\u8bf7\u4fee\u6539\u3002", "UserSubscribeSaveValidator_2", "tmc-fbd-business", new Object[0]), compareStr.substring(0, compareStr.length() - 1)));
            }

        }
    }

    /**
     * Each row stores its compare type under its field name. A later row with the same field name
     * overwrites an earlier one, so only one compare type per field survives.
     */
    private Map<String, String> getConditionSet(String fiterStr) {
        FilterCondition filterCon = SerializationUtils.fromJsonString(fiterStr, FilterCondition.class);
        List<SimpleFilterRow> filterRows = filterCon.getFilterRow();
        Map<String, String> fieldMap = new HashMap<String, String>(filterRows.size());
        for (SimpleFilterRow filterRow : filterRows) {
            fieldMap.put(filterRow.getFieldName(), filterRow.getCompareType());
        }
        return fieldMap;
    }

    /**
     * 取实体中各字段的显示名称，键为字段名中第一个"."之前的部分
     * @param entryName
     * @param fields
     * @return
     */
    private Map<String, LocaleString> getPropertys(String entryName, Set<String> fields) {
        // An empty object of the data source entity is created only to reach its property
        // metadata. Two template fields sharing a prefix, such as "org.name" and "org.number", map
        // to the same key, and the second put simply writes the same name again.
        Map<String, LocaleString> fieldMaps = new HashMap<>(fields.size());
        DynamicObject obj = TmcDataServiceHelper.newDynamicObject(entryName);
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for (String field : fields) {
            if (field.contains(".")) {
                field = field.substring(0, field.indexOf("."));
            }
            fieldMaps.put(field, properties.get(field).getDisplayName());
        }
        return fieldMaps;
    }
}
