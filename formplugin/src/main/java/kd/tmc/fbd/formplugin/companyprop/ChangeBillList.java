/*
 * Adjusts the common filter panel of the change bill list. When the list is opened with the custom
 * parameter dataSource set to "bizBill", the default of the org.id filter is replaced by an empty
 * string; otherwise the defaults are kept.
 */
package kd.tmc.fbd.formplugin.companyprop;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description 变更单列表插件
 */
public class ChangeBillList extends AbstractTmcListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        String dataSource = (String)this.getView().getFormShowParameter().getCustomParam("dataSource");
        for(FilterColumn filterColumn : filterColumns){
            String fieldName = filterColumn.getFieldName();
            // Other columns, and org.id when dataSource is absent or different, keep the defaults
            // the parent plugin set.
            if(StringUtils.equals("org.id",fieldName) && "bizBill".equals(dataSource)){
                filterColumn.setDefaultValue("");
            }
        }
    }
}
