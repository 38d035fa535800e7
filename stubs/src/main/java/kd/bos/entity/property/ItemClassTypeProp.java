// Stand-in of the platform's type field of an item-class reference: the entity number that the
// reference points to, as text.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {

    public ItemClassTypeProp(String name) {
        super(name, String.class);
    }
}
