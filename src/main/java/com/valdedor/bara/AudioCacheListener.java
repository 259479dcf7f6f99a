/*
 * One callback method, given the track URI and its new state.
 */
package com.valdedor.bara;

/**
 * Told whenever the cache state of a track changes.
 */
public interface AudioCacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
