/*
 * Per-track fields of the cache (progress, downloaded flag, state, file path and source URL) read
 * and written through one key, plus the storage directory, the making of new file paths and a
 * single change listener.
 */
package com.valdedor.bara;

/**
 * The audio cache, keyed by the track's URI. Setters add the track when it is not there yet.
 */
public interface AudioCacheContract {
    void setProgress(String key, int progress);

    boolean contains(String key);

    boolean isDownloaded(String key);

    void setDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.CacheState status);

    void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState status);

    CacheItem.CacheState getStatus(String key);

    String getFilePath(String key);

    String getCacheDirectory();

    /**
     * A new path in the cache directory for the track's file.
     */
    String createFilePath(String key);

    String getSourceUrl(String key);

    void setPath(String key, String path);

    CacheItem getItem(String key);

    void setListener(AudioCacheListener listener);
}
