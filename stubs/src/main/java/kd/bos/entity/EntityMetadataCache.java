// Stand-in of the platform's entity metadata cache: the entity types of host.Metadata.
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
