/*
 * Backs AudioCacheContract with a map of CacheItems. The writing methods go through item(), which
 * adds an entry for a missing key, while the reading methods go through getItem(), which leaves
 * the map untouched and falls back to CacheItem.empty(). setStatus is the only method that calls
 * the listener, and it does so only on a real change. Parcels and the saved file carry just the
 * items map, so a restored copy starts with no listener.
 */
package com.valdedor.bara;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to CacheItem. Downloads go to the app's own directory
 * on external storage. It travels in intents and is saved to a file as its map of items; the
 * listener stays behind.
 */
public class AudioCacheMap implements AudioCacheContract, Parcelable {
    /** Shared placeholder; AudioCacheService never writes to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so AudioCacheSaver can serialize the map itself.
     */
    final Map<String, CacheItem> items;
    private AudioCacheListener listener;

    public AudioCacheMap() {
        // The default map is wrapped by Collections.synchronizedMap, so each single get or put is
        // synchronized on it.
        this(Collections.synchronizedMap(new HashMap<String, CacheItem>()));
    }

    /**
     * Takes the given map as it is, for example one read from a file or parcel, with no copy and
     * no synchronized wrapper added.
     */
    AudioCacheMap(Map<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * The track's item, added when it is not there yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isDownloaded(String key) {
        // A track not in the cache reads as not downloaded, through the empty item.
        return getItem(key).downloaded;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The listener hears only real changes.
     */
    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        // Progress is written first, so a listener called from setStatus already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getCacheDirectory() {
        // Built anew on each call from the current external storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valdedor.bara/files/audio").getPath();
    }

    /**
     * Named after the URI's hash, with the URI's file extension, e.g. ".../audio/1a2b3c.mp3".
     */
    @Override
    public String createFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return getCacheDirectory() + "/" + Integer.toHexString(key.hashCode())
                + (extension.length() > 0 ? "." + extension : "");
    }

    @Override
    public String getSourceUrl(String key) {
        return getItem(key).url;
    }

    @Override
    public void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * CacheItem.empty() for a track not in the cache.
     */
    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The fallback is a new object on each call, so changes to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only items is written; the cast holds for the default synchronized HashMap wrapper,
        // which is Serializable.
        dest.writeSerializable((Serializable) items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            // The map read back becomes the new instance's items, with no listener set.
            return new AudioCacheMap((Map<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
