package kd.bos.entity.cache;

/**
 * Stand-in for the platform's application cache region.
 */
public interface IAppCache {

    /** The cached value, or null when absent. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
