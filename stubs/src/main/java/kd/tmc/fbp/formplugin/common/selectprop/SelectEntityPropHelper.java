// Stand-in of the foundation library's property picker: opens the picker form (modal) on the
// properties of the entity that the options let through, each offered as "value,caption"
// (value entry.field with the entry prefix on), in its custom parameter "props". The user
// returns one of them; the plug-in gets it in closedCallBack under the options' key.
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Metadata;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;

public class SelectEntityPropHelper {

    public static final String FORM_ID = "fbp_selectentityprop";

    public static void showSelectProps(SelectEntityPropParam param) {
        FormShowParameter picker = new FormShowParameter();
        picker.setFormId(FORM_ID);
        picker.getOpenStyle().setShowType(ShowType.Modal);
        picker.setCloseCallBack(new CloseCallBack(param.plugin, param.key));
        picker.setCustomParam("entity", param.entityNumber);
        picker.setCustomParam("multiSelect", param.multiSelect);
        picker.setCustomParam("props", props(param));
        param.view.showForm(picker);
    }

    private static List<String> props(SelectEntityPropParam param) {
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(param.entityNumber).getProperties()) {
            if (!(property instanceof EntryProp)) {
                if (param.includeHead) {
                    offer(param, props, property.getName(), property);
                }
                continue;
            }
            String entry = property.getName();
            if (!param.includeEntity || param.defEntryProps != null && !param.defEntryProps.contains(entry)) {
                continue;
            }
            if ("noLeafNode".equals(param.selectNodeType) && allowed(param, entry)) {
                props.add(entry + "," + property.getDisplayName().getLocaleValue());
            }
            for (IDataEntityProperty field : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                offer(param, props, param.includeEntryEntityAsKeyPrefix ? entry + "." + field.getName() : field.getName(), field);
            }
        }
        return props;
    }

    private static void offer(SelectEntityPropParam param, List<String> props, String value, IDataEntityProperty field) {
        boolean typed = param.propTypes == null || Arrays.stream(param.propTypes).anyMatch(type -> isOf(type, field));
        if (typed && (param.includePKField || !"id".equals(field.getName())) && allowed(param, value)) {
            props.add(value + "," + field.getDisplayName().getLocaleValue());
        }
    }

    private static boolean allowed(SelectEntityPropParam param, String value) {
        List<String> only = param.defProps.containsKey(false) ? null : param.defProps.get(true);
        List<String> never = param.defProps.get(false);
        return (only == null || only.contains(value)) && (never == null || !never.contains(value));
    }

    /** A bill is a reference to an entity that declares a billno; other references are base data. */
    private static boolean isOf(EntityPropTypeEnum type, IDataEntityProperty field) {
        boolean reference = field instanceof BasedataProp;
        DynamicObjectType referred = reference ? Metadata.type(((BasedataProp) field).getBaseEntityId()) : null;
        boolean bill = referred != null && referred.getProperties().containsKey("billno");
        switch (type) {
            case BASEDATA:
                return reference && !bill;
            case BILL:
                return bill;
            case LONG:
                return field.getPropertyType() == Long.class;
            default:
                return field.getPropertyType() == String.class;
        }
    }
}
