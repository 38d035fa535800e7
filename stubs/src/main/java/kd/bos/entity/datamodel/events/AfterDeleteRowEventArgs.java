// Stand-in of the platform's event after entry rows were deleted: the entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {

    private final EntryProp entryProp;

    public AfterDeleteRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
