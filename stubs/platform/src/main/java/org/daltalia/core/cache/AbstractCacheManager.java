/*
 * Stand-in of the Daltalia platform: the manager of the caches, each known by an id.
 */
package org.daltalia.core.cache;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.daltalia.runtime.i18n.I18nizableText;

/**
 * The caches of the platform, in memory.
 */
public class AbstractCacheManager
{
    /** Avalon role */
    public static final String ROLE = AbstractCacheManager.class.getName();

    private final Map<String, Cache<?, ?>> _caches = new ConcurrentHashMap<>();

    /**
     * @param id a cache id
     * @return true if the cache exists
     */
    public boolean hasCache(String id)
    {
        return _caches.containsKey(id);
    }

    /**
     * Creates a cache in memory.
     * @param id its id
     * @param label its label
     * @param description its description
     * @param computableSize whether its size is shown
     * @param timeToLive how long an entry lives, or null for ever
     */
    public void createMemoryCache(String id, I18nizableText label, I18nizableText description, boolean computableSize, Duration timeToLive)
    {
        _caches.put(id, new Cache<>(timeToLive));
    }

    /**
     * @param id a cache id
     * @param <K> the type of the keys
     * @param <V> the type of the values
     * @return the cache
     */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> get(String id)
    {
        return (Cache<K, V>) _caches.get(id);
    }
}
