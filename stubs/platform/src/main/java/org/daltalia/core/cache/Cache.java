/*
 * Stand-in of the Daltalia platform: a cache whose entries expire after a time to live.
 */
package org.daltalia.core.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A cache in memory.
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class Cache<K, V>
{
    private record Entry<V>(V value, Instant expiry) { }

    private final Map<K, Entry<V>> _entries = new ConcurrentHashMap<>();
    private final Duration _timeToLive;

    Cache(Duration timeToLive)
    {
        _timeToLive = timeToLive;
    }

    /**
     * @param key a key
     * @param computer computes the value of a key missing or expired; if it throws, nothing is stored
     * @return the value
     */
    public V get(K key, Function<K, V> computer)
    {
        Entry<V> entry = _entries.get(key);
        if (entry == null || _timeToLive != null && entry.expiry().isBefore(Instant.now()))
        {
            V value = computer.apply(key);
            entry = new Entry<>(value, _timeToLive == null ? null : Instant.now().plus(_timeToLive));
            _entries.put(key, entry);
        }
        return entry.value();
    }
}
