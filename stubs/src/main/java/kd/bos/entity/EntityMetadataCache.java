package kd.bos.entity;

import kd.bos.host.Store;

/**
 * Stand-in for the platform's entity metadata cache: the store's type of an entity.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Store.get().type(entity);
    }
}
