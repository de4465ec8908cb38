package kd.bos.entity.cache;

import kd.bos.host.Store;

/**
 * Stand-in for the platform's application cache: each region is kept in the store's "@cache"
 * section, so it is written back to the data file and lasts between runs.
 */
public class AppCache {

    public static IAppCache get(String region) {
        return new StoreCache(region);
    }

    /** A region read and written through the store in use. */
    private static class StoreCache implements IAppCache {
        private final String region;

        StoreCache(String region) {
            this.region = region;
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            return Store.get().cache(region).getObject(key, type);
        }

        @Override
        public void put(String key, Object value) {
            Store.get().cache(region).put(key, value);
        }
    }
}
