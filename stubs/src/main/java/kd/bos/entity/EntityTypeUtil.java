// Stand-in of the platform's entity type helper: the filterable fields of an entity type, the
// header's fields, then each entry's fields as entry.field.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        List<FilterField> entryFields = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                for (IDataEntityProperty field : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    entryFields.add(new FilterField(property.getName() + "." + field.getName(), field));
                }
            } else {
                fields.add(new FilterField(property.getName(), property));
            }
        }
        fields.addAll(entryFields);
        return fields;
    }
}
