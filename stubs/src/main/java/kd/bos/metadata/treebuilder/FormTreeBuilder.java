// Stand-in of the platform's builder of filter columns: one column (fieldName, caption) for each
// filterable field of the entity type.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public class FormTreeBuilder {

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField field : new EntityTypeUtil().getFilterFields(entityType)) {
            Map<String, Object> column = new HashMap<>();
            column.put("fieldName", field.getFullFieldName());
            column.put("caption", field.getCaption().getLocaleValue());
            columns.add(column);
        }
        return columns;
    }
}
