/*
 * Holds four text tags copied from a MediaMetadataRetriever; read fills them and leaves the
 * retriever to its caller.
 */
package com.valdedor.bara;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file: title, artist, album and year (each null when missing).
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file lacks, so a field is null rather than
        // empty.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
