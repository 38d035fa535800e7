// Stand-in of the platform's event in which a tree-list plug-in may supply its own tree view.
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
