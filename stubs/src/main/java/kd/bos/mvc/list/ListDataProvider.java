// Stand-in of the platform's data of a list page: one row per entry row of the records listed
// (one for a record without entry rows), holding the header fields by name and the entry's
// fields as entry.field. The host tells it the records the list shows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {

    private String entity;
    private List<Object> pks = new ArrayList<>();

    public void setListRows(String entity, List<Object> pks) {
        this.entity = entity;
        this.pks = pks;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object pk : pks.subList(Math.min(start, pks.size()), Math.min(start + limit, pks.size()))) {
            DynamicObject record = Store.load(entity, pk, null);
            DynamicObject head = new DynamicObject(rowType);
            List<DynamicObject> entryRows = new ArrayList<>();
            for (String name : Store.names(record)) {
                Object value = record.get(name);
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                        DynamicObject row = new DynamicObject(rowType);
                        Store.names(entryRow).forEach(field -> row.set(name + "." + field, entryRow.get(field)));
                        entryRows.add(row);
                    }
                } else {
                    head.set(name, value);
                }
            }
            if (entryRows.isEmpty()) {
                entryRows.add(new DynamicObject(rowType));
            }
            for (DynamicObject row : entryRows) {
                Store.names(head).forEach(field -> row.set(field, head.get(field)));
                rows.add(row);
            }
        }
        return rows;
    }
}
