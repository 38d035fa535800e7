// Stand-in of the platform's entity of entity metadata (the header or an entry): its key and
// its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;

public class Entity<F, C> extends AbstractElement {

    private final List<AbstractElement> items = new ArrayList<>();

    public Entity(String key) {
        super(key, key, false);
    }

    public List<AbstractElement> getItems() {
        return items;
    }
}
