// Stand-in of the platform's provider of a list's rows: a page of the rows that the list's
// filters let through, each a copy of the stored record in a row type of the list's own.
package kd.bos.mvc.list;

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
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        List<DynamicObject> found = Query.find(entity, filters);
        for (DynamicObject record : found.subList(Math.min(start, found.size()),
            Math.min(start + limit, found.size()))) {
            DynamicObject row = rows.addNew();
            Store.names(record).forEach(name -> row.set(name, record.get(name)));
        }
        return rows;
    }
}
