// Stand-in of the platform's metadata store: a form's metadata or an entity's, by id.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata(id);
    }
}
