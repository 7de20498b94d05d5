/*
 * Declares one callback that takes the entry's key and its new CacheItem status.
 */
package com.valtavel.khaled.elrrashed;

/**
 * Told about every status change of an AudioCacheMap entry.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
