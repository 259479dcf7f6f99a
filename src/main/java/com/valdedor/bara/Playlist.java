/*
 * Holds one screen's track list with a current index and a play order, and moves through it for
 * next and previous according to the repeat and shuffle modes. Navigation maps a track index to
 * its place in the play order (positionOf), steps that place, and maps back (trackAt); in
 * SEQUENTIAL the order is the list itself, in SHUFFLE it is the order array, redrawn lazily when
 * its length no longer fits the list. PlaylistBuilder fills tracks from four parallel resource
 * arrays, possibly on a worker that the main thread can cancel, and build() copies them into a new
 * Playlist. PlaylistFile saves and loads the whole state as JSON in private app storage.
 */
package com.valdedor.bara;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track, the repeat and shuffle modes and the
 * player state. In SHUFFLE mode the tracks keep their list positions and are played in a random
 * order kept beside them.
 */
public class Playlist {

    /** Stored by name() in the preferences: never rename the constants. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Stored by name() in the preferences: never rename the constants. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked for it, or the current track has finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How a playlist is expanded from its resource arrays. */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Compared by isSameAs; it stays null for a playlist built through PlaylistBuilder(Context),
     * so such playlists match only themselves.
     */
    public final String id;
    public final String name;
    /** Asset sub-folder of the tracks; null when they lie at the top of the assets. */
    public String folder;
    /**
     * audioPath, thumbsPath, category and titleFormat are set by build() but not written by
     * PlaylistFile.save, so a reloaded playlist has them null; folder is the reverse, saved and
     * loaded but never set by build().
     */
    public String audioPath;
    public String thumbsPath;
    public String category;
    public String titleFormat;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored by name through PlaylistFile; nothing in this class changes it otherwise.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * No method of this class adds or removes tracks, so a Playlist keeps the size it was built
     * with.
     */
    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: order[n] is the index of the n-th track to play. */
    private int[] order;
    /**
     * Not checked against the list: setCurrentIndex and toPlaylist store any int. An out-of-range
     * value makes getCurrentItem return null, and navigation then starts again from the first
     * place in the play order.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri are skipped, and a null uri argument never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of track index, which is also its key in the audio cache. */
    public String getUrl(int index) {
        // Unlike getItem there is no range check; an out-of-range index throws
        // IndexOutOfBoundsException.
        return items.get(index).uri;
    }

    /** Draws a new random play order for SHUFFLE mode. */
    public void shuffle() {
        // Builds a random permutation of 0..size-1 with Collections.shuffle, e.g. {2, 0, 1} for
        // three tracks. It may run in SEQUENTIAL mode too; the order is then kept but not used
        // until the mode is SHUFFLE.
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Index of the track to play after the current one, or -1 at the end of the list. A finished
     * track repeats under ONE_TRACK; past the last track the list starts again under ALL_TRACKS.
     */
    public int getNextIndex(AdvanceReason reason) {
        // ONE_TRACK repeats only a track that finished; a MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example in SEQUENTIAL with 5 tracks: current 4 gives place 5, past the end, so -1 under
        // OFF and track 0 under ALL_TRACKS; current -1 gives place 0, the first track. In SHUFFLE
        // with order {2, 0, 1}, current 0 sits at place 1, so the next track is order[2] = 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // With an empty list ALL_TRACKS still lands here, and trackAt(0) then returns -1.
            position = 0;
        }
        return trackAt(position);
    }

    /** Index of the track before the current one, or -1; under ALL_TRACKS the first wraps to the last. */
    public int getPreviousIndex() {
        // ONE_TRACK has no effect here. With no current track positionOf gives -1, so the place is
        // -2: the result is -1 under OFF and the last place in the play order under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = items.size() - 1;
        }
        return trackAt(position);
    }

    /** Makes the next track current; at the end of the list nothing changes. */
    public void advance(AdvanceReason reason) {
        // Under ONE_TRACK with COMPLETED, next equals currentIndex and the same track stays
        // current.
        int next = getNextIndex(reason);
        if (next != -1) {
            currentIndex = next;
        }
    }

    /** Makes the previous track current; at the start of the list nothing changes. */
    public void moveToPrevious() {
        int previous = getPreviousIndex();
        if (previous != -1) {
            currentIndex = previous;
        }
    }

    /** The play order in use, null for list order; a SHUFFLE list draws one where it has none that fits. */
    private int[] playOrder() {
        // Redraws lazily whenever SHUFFLE has no order, or one whose length differs from the list,
        // so asking for the next or previous track can replace order. An order of the right
        // length, such as one loaded from a file, is kept.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order : null;
    }

    /** Place of track index in the play order, -1 if it is not there. */
    private int positionOf(int index) {
        int[] playOrder = playOrder();
        if (playOrder == null) {
            // In list order a track's place is its index, so any index outside the list gives -1.
            return isValidIndex(index) ? index : -1;
        }
        // Linear search; -1 when the index is not in the order, e.g. for currentIndex -1.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        int[] playOrder = playOrder();
        // The range is checked against the list size, and playOrder() has just made the order that
        // long, so playOrder[position] is always in bounds.
        if (position < 0 || position >= items.size()) {
            return -1;
        }
        return playOrder == null ? position : playOrder[position];
    }

    /** Same logical playlist (same id), though maybe another instance. False for null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are the same only when they are one instance.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** True only for this very playlist, whose current track then needs no remapping. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Same shuffle order as other; always true for the same instance. */
    public boolean hasSameOrderAs(Playlist other) {
        // Arrays.equals counts two null orders as equal, so two playlists that never drew an order
        // compare true.
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /**
     * Called before matches(). Playlists compare by instance and keep no shared state, so there is
     * nothing to prepare.
     */
    public static void normalize() {
    }

    /**
     * True if the tracks named by the two arrays go through the playlist manager (built in the
     * background, saved, reloaded and refreshed): any track that is not a bundled asset. Lists of
     * assets alone are built at once.
     */
    public static boolean isExpandable(Context context, int trackTypes, int trackFiles) {
        // Returns true at the first non-ASSET type; an empty array gives false, and an unknown
        // type name throws IllegalArgumentException from valueOf.
        for (String type : context.getResources().getStringArray(trackTypes)) {
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Makes playlists: bare templates, lists from the resource arrays, and expanded lists. */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityName;
        public String audioPath;
        public String thumbsPath;
        public String category;
        public String titleFormat;

        /**
         * addTracks appends, so calling it twice gives both sets of tracks.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Written by cancel() on the main thread while addTracks runs on a worker. */
        private volatile boolean started, finished, cancelled;

        /** Builder of a screen's playlist; the owner is the screen. */
        public PlaylistBuilder(Context context) {
            // Only activityName is set; id and name stay null.
            this.activityName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel string arrays with these resource ids. */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions,
                                         int trackTypes) {
            // titles, descriptions and trackTypes need at least as many entries as files, which
            // sets the track count.
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                             res.getStringArray(descriptions), res.getStringArray(trackTypes));
        }

        /**
         * Adds one track per index of the parallel arrays; the types are AudioItem.Type names.
         * Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // started is set before the loop and finished after it, even when a cancel stopped the
            // loop early, so isRunning is false afterwards in both cases.
            started = true;
            // Cancellation is checked before each track; tracks added before the cancel stay in
            // items.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // An unknown type name throws IllegalArgumentException out of addTracks, leaving
                // started set and finished unset.
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                        AudioItem.Type.valueOf(trackTypes[i])));
            }
            finished = true;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending until addTracks starts; a cancel before then makes the builder neither
            // pending nor running.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public Playlist build() {
            // Copies the items, so tracks added to the builder later do not reach this playlist;
            // the new playlist has no current track and no folder.
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.audioPath = audioPath;
            playlist.thumbsPath = thumbsPath;
            playlist.category = category;
            playlist.titleFormat = titleFormat;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Each build draws its own order, so two builds from one builder usually differ.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, with its tracks, modes,
     * current track, player state and the time it was saved.
     */
    public static class PlaylistFile {
        /** State of a load or save. */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while a load runs on the worker. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Null for a loader made with PlaylistFile(), so save() needs a playlist given to the
         * constructor.
         */
        private final Playlist playlist;
        /**
         * Set by load once the text parses as JSON; toPlaylist needs it, so call toPlaylist after
         * a load that reached DONE.
         */
        private JSONObject json;

        /** Loader of a saved playlist. */
        public PlaylistFile() {
            this(null);
        }

        /** Saver of the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Moves to next unless cancelled meanwhile. */
        private void moveTo(LoaderState next) {
            // CANCELLED is final: no later step overwrites it, so a cancel during a load or save
            // stays visible to the caller.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException if there is none. A file that is
         * not a saved playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A missing file throws FileNotFoundException from openFileInput and leaves the state
            // RUNNING.
            moveTo(LoaderState.RUNNING);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each 8 KB read; a cancelled load returns below
                // without parsing and leaves json as it was.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString("UTF-8"));
                // A JSON text without a numeric timestamp throws JSONException and counts as
                // FAILED, just like text that is not JSON.
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist load read, or null if it does not hold one (a missing field or unknown name). */
        public Playlist toPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // JSONObject.put drops keys whose value is null when saving, so the null
                    // defaults here bring such fields back as null.
                    AudioItem item = new AudioItem(track.optString("uri", null),
                                                   track.optString("title", null),
                                                   track.optString("description", null),
                                                   AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null),
                                               json.optString("name", null), items);
                loaded.folder = json.optString("folder", null);
                // repeatMode, shuffleMode, playbackState and currentIndex are required and must
                // name existing constants; otherwise the result is null.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                loaded.currentIndex = json.getInt("currentIndex");
                // An absent order stays null, and playOrder() then draws one when the list is in
                // SHUFFLE.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    loaded.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                // Stamped with the time of writing, which load reads back into timestamp.
                JSONObject saved = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("playbackState", playlist.playbackState.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                // The order is written whenever one was drawn, even in SEQUENTIAL mode.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    saved.put("order", order);
                }
                text = saved.toString();
            } catch (JSONException e) {
                // Wraps the JSON failure as an IOException; the state stays RUNNING, as it also
                // does when the write below fails.
                throw new IOException(e.getMessage());
            }
            // MODE_PRIVATE replaces any earlier file of that name in the app's private files
            // directory.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            moveTo(LoaderState.DONE);
        }
    }
}
