// Stand-in of the platform's metadata service: the entity types declared in the scenario.
package kd.bos.servicehelper;

import host.Metadata;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
