// Stand-in of the platform's metadata cache: the entity types of the stand-in (host.Metadata).
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
