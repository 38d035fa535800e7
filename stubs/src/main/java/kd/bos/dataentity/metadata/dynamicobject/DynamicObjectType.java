// Stand-in of the platform's entity type: its name and fields. A type that nobody declared is
// open: it takes a field the first time a value is set under that name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        if (!properties.containsKey(property.getName())) {
            properties.add(property);
        }
    }
}
