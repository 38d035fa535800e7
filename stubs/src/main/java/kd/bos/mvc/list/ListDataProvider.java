// Stand-in of the platform's provider of a list's rows: a page of the records that the list's
// filters let through, in a row type of the list's own: one row per entry row of a record (one
// for a record without entry rows), holding the header fields by name and the entry's fields as
// entry.field.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entity;
    private QFilter[] filters;

    /** The list it serves: its entity and filters (set by the host's list). */
    public void setQuery(String entity, QFilter[] filters) {
        this.entity = entity;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<DynamicObject> found = Query.find(entity, filters);
        for (DynamicObject record : found.subList(Math.min(start, found.size()),
            Math.min(start + limit, found.size()))) {
            List<String> heads = new ArrayList<>();
            List<DynamicObject> recordRows = new ArrayList<>();
            for (String name : Store.names(record)) {
                if (record.get(name) instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : record.getDynamicObjectCollection(name)) {
                        DynamicObject row = new DynamicObject(rowType);
                        Store.names(entryRow).forEach(field -> row.set(name + "." + field, entryRow.get(field)));
                        recordRows.add(row);
                    }
                } else {
                    heads.add(name);
                }
            }
            if (recordRows.isEmpty()) {
                recordRows.add(new DynamicObject(rowType));
            }
            for (DynamicObject row : recordRows) {
                heads.forEach(name -> row.set(name, record.get(name)));
                rows.add(row);
            }
        }
        return rows;
    }
}
