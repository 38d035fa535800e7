// Stand-in of the platform's metadata cache: the entity types declared in the scenario (an
// entity nobody declared gets an open type).
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
