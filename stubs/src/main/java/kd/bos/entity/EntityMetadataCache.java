// Stand-in of the platform's metadata cache: the entity types the host knows.
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
