/*
 * Groups the cache's callback types; AudioCacheMap calls StatusListener.
 */
package com.sydetro.billyraycyrus;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheListener
{
    /** Told the new status of the item stored under key (the track URL). */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
