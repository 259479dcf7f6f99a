/*
 * Data holder for one track, parcelable so it can travel in intents such as AudioService's state
 * broadcast. Its Type decides how the track is handled, through small predicates, and
 * isSameTrackAs compares only the URI and type, ignoring title, description and tags.
 */
package com.valdedor.bara;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (asset path, remote file or live stream URL), its title,
 * description and, when known, its artist, album and year.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, as named in the track_types arrays. */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        /** True for a live stream: stream metadata instead of tags, never downloaded. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * With a null uri it fails the uri check in isSameTrackAs, even when compared with itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    /**
     * Artist, album and year are not set by the constructor and stay null until filled in.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Placeholder item, never the same track as a real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True if the file is bundled in the app's assets. */
    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** True if the file may be downloaded to the cache. */
    public boolean isDownloadable() {
        return this.type == Type.REMOTE;
    }

    /** True if the uri is a link others can open (anything but an asset). */
    public boolean hasLink() {
        return this.type != Type.ASSET;
    }

    /** True if other is the same track (same kind and location); false for null or empty(). */
    public boolean isSameTrackAs(AudioItem other) {
        // Only this.uri is null-checked; a null other.uri makes equals return false.
        return other != null && this.uri != null && this.uri.equals(other.uri)
            && this.type == other.type;
    }

    /** Null-safe form of isSameTrackAs. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // a is null-checked here and b inside isSameTrackAs, so either may be null.
        return a != null && a.isSameTrackAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        // The type goes as its name so createFromParcel can restore it with valueOf; a null type
        // throws NullPointerException here.
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow the write order exactly: uri, title, description, then artist,
            // album, year and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A name that is not a Type constant makes valueOf throw IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
