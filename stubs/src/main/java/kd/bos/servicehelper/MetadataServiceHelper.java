// Stand-in of the platform's metadata service: the entity types of the stand-in's metadata.
package kd.bos.servicehelper;

import host.Metadata;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
