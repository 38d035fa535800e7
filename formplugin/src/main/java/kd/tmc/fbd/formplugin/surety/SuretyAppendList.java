/*
 * List plugin that blanks the default values of common filter columns when the filter container
 * initialises. The org.name column is always cleared. The bizdate column is cleared only when the
 * list was opened with the custom parameter dataSource set to "bizBill".
 */
package kd.tmc.fbd.formplugin.surety;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 *
 * 功能描述:保证金追加列表界面插件
 *
 */
public class SuretyAppendList extends AbstractTmcListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        String dataSource = (String) this.getView().getFormShowParameter().getCustomParam("dataSource");
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            // For example, opened without dataSource, only org.name loses its default; with
            // "bizBill", bizdate loses its default as well.
            if (StringUtils.equals("org.name", fieldName) || ("bizBill".equals(dataSource) && StringUtils.equals("bizdate", fieldName))) {
                filterColumn.setDefaultValue("");
            }
        }
    }
}
