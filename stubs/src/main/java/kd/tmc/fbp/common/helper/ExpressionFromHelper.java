// Stand-in of the foundation library's loader of bills for formulas: the bills of an entity
// that pass the filters, whole, with the entity's fields handed out for the formula evaluator.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import host.Query;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ExpressionFromHelper {

    /** Loads the bills and puts each field of the entity into filterProperties by name. */
    public static DynamicObjectCollection getFilterProperties(Map<String, DynamicProperty> filterProperties,
                                                              QFilter[] filters, String entityNumber) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        DynamicObjectCollection bills = new DynamicObjectCollection(type, null);
        bills.addAll(Query.find(entityNumber, filters));
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicProperty) {
                filterProperties.put(property.getName(), (DynamicProperty) property);
            }
        }
        return bills;
    }
}
