// Stand-in of the platform's drop-down field: its value is the chosen item's value, as text.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name) {
        super(name, String.class);
    }
}
