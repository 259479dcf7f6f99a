/*
 * Holds two cache flags in static fields that start true and are not saved here, so each process
 * starts over with them, and reports whether external storage can be written.
 */
package com.valdedor.bara;

import android.os.Environment;

/**
 * The app's plain cache settings.
 */
public class CachePrefs {
    /** Downloaded marks are kept while their files exist; false clears them all. */
    static boolean keepDownloads = true;
    /** Queued downloads are started again when a screen opens. */
    static boolean autoDownload = true;

    public static boolean isKeepDownloads() {
        return keepDownloads;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }

    /**
     * True when external storage is mounted for writing.
     */
    public static boolean isStorageWritable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
