// Stand-in of the platform's metadata reader: the id of a form from its number (a bos_formmeta
// record of the store; a form declared only by its entity type has its number as id).
package kd.bos.metadata.dao;

import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;

public class MetadataReader {

    public String loadIdByNumber(String number, MetaCategory category) {
        List<DynamicObject> forms = Query.find(FormMetadata.ENTITY, new QFilter[]{new QFilter("number", "=", number)});
        return forms.isEmpty() ? number : String.valueOf(forms.get(0).getPkValue());
    }
}
