// Stand-in of the platform's filterable field of an entity: its full name (entry.field for an
// entry field), its caption and the column it is stored under (the stand-in's store keeps each
// field under its own name).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fullFieldName;
    private final IDataEntityProperty property;

    public FilterField(String fullFieldName, IDataEntityProperty property) {
        this.fullFieldName = fullFieldName;
        this.property = property;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return property.getDisplayName();
    }

    public boolean isFieldPropAliasEmpty() {
        return property.getName() == null || property.getName().isEmpty();
    }
}
