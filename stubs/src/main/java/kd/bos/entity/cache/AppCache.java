package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's application cache: one in-memory map per region, kept for the life
 * of the process.
 */
public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new HashMap<>();

    public static synchronized IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new MemoryCache());
    }

    /** A region held in a map. */
    private static class MemoryCache implements IAppCache {
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public synchronized <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        @Override
        public synchronized void put(String key, Object value) {
            values.put(key, value);
        }
    }
}
