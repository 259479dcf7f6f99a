/*
 * Serializable record whose public fields AudioCacheMap sets directly. Only url is fixed; the rest
 * start as an empty path, zero progress, not downloaded and state NONE.
 */
package com.valdedor.bara;

import java.io.Serializable;

/**
 * One cached track: where it comes from, where its file goes, how far it has played and what
 * the cache is doing with it. Saved with the cache map, the state by its enum name.
 */
public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final String url;
    public String path = "";
    public int progress;
    public boolean downloaded;
    /**
     * Starting at NONE means AudioCacheMap.setStatus notifies the listener for any first state
     * other than NONE.
     */
    public CacheState state = CacheState.NONE;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * A new item that belongs to no track, for callers that find no cache.
     */
    public static CacheItem empty() {
        // The empty url matches no track, and since each call returns a new item, changes made by
        // a caller are never shared.
        return new CacheItem("");
    }
}
