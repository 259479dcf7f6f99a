package com.valdedor.bara;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio screen listing the playlist its manager loads or expands; a tap on a row, or "Track info"
 * in its context menu, fetches the track's details, which arrive through the classes at its end:
 * dialog 2 shows a track's info (audio_track_info), dialog 3 the progress while it is fetched.
 */
public class Audio288340 extends AndromoActivity
        implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuCreator {
    private static final String ACTION_PREFIX = "com.valdedor.bara.Audio288340.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.valdedor.bara.Audio288340.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.valdedor.bara.PlaylistManager.extra.";
    private static final String FILENAME = "Audio288340_playlist.json";

    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private int trackInfoScrollY;
    private View trackInfoView;
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioItem pendingTrackInfoItem;
    private MetadataTask<?, ?> trackInfoTask;

    /** Takes the playlist from the manager: expands the arrays when no saved one loads. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = Audio288340_PlaylistManager.getCurrentPlaylist();
                recyclerView.setAdapter(new AudioListAdapter(Audio288340.this, Audio288340.this,
                    Audio288340.this, playlist, R.layout.audio_list_row_audio288340));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288340_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        startService(new Intent(ACTION_PREFIX + "LOAD", null, this, Audio288340_PlaylistManager.class)
            .putExtra(EXTRA_PREFIX + "FILENAME", FILENAME));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        registerReceiver(this.playlistManagerReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(this.playlistManagerReceiver);
        super.onStop();
    }

    /** Hands the manager a template and has it build the list from the arrays, then save it. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio288340/playlist_767941_633959_288340";
        Audio288340_PlaylistManager.setCurrentPlaylist(builder.build());
        startService(new Intent(ACTION_PREFIX + "EXPAND", null, this, Audio288340_PlaylistManager.class)
            .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio288340_track_files)
            .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio288340_track_titles)
            .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio288340_track_descriptions)
            .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio288340_track_types)
            .putExtra(EXTRA_PREFIX + "FILENAME", FILENAME)
            .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onTrackSelected(int position) {
        showTrackInfoFor(position);
    }

    @Override
    public void populateTrackMenu(ContextMenu menu, int position) {
        AudioItem item = (this.playlist != null ? this.playlist.getItem(position) : null);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            showTrackInfoFor(item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Parks the row's item for dialog 3, whose start fetches its details. */
    private void showTrackInfoFor(int position) {
        AudioItem item = (this.playlist != null ? this.playlist.getItem(position) : null);
        if (item != null) {
            this.pendingTrackInfoItem = item;
            showDialog(3);
        }
    }

    /** Shows dialog 2 for a live stream item with its server status (or none for empty()). */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                String eol = System.getProperty("line.separator");
                removeDialog(3);
                resetTrackInfoScroll();
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                    }
                    trackInfoShoutcast = getString(metadata.status != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + eol + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                        + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackViews();
                showingTrackInfo = true;
                hideRefreshAction();
                showDialog(2);
            }
        });
    }

    /** Starts the info dialog at its top for the next item. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** Fills dialog 2's views from the trackInfo fields; a section with no text is hidden. */
    void updateTrackViews() {
        if (this.trackInfoView == null) return;
        TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            this.trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
            this.trackInfoDescription);
        this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Ends the toolbar's busy indicator once the track info is in. */
    void hideRefreshAction() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // A cancelled fetch never calls back, so no info dialog follows.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) trackInfoTask.cancel(true);
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) updateTrackViews();
        if (id == 3) startTrackInfo(this.pendingTrackInfoItem);
    }

    /**
     * Fetches the item's details: a live stream's server status (not again from a URL whose page
     * was no status page), an asset's or a remote file's tags.
     */
    private void startTrackInfo(AudioItem item) {
        if (item == null) {
            this.handler.post(new NoPendingItemRunnable(this));
        } else if (item.type.isLiveStream()) {
            if (item.uri.equals(this.lastBadHtml)) {
                showTrackInfo(item, StreamMetadata.empty());
            } else {
                MetadataFetchTask task = new MetadataFetchTask(new TrackInfoCallback(this, item));
                this.trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            String path = item.uri;
            if (this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                path = this.playlist.folder + "/" + path;
            }
            try {
                AssetFileDescriptor afd = getAssets().openFd(path);
                AssetTrackInfoTask task = new AssetTrackInfoTask(new AssetInfoCallback(this, item));
                this.trackInfoTask = task;
                task.execute(afd);
            } catch (IOException e) {
                this.handler.post(new AssetFailedRunnable(this, item));
            }
        } else {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new AssetInfoCallback(this, item));
            this.trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return AndromoActivity.ParentChecker.findParent(this) != null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // No view of this screen takes the toolbar colours; the base paints the toolbar itself.
    }

    /**
     * Forwards fetched metadata to showTrackInfo for the item. Keeps the html only for error values -3
     * and -1; all other values are ignored.
     */
    private static final class TrackInfoCallback implements MetadataFetchTask.TrackCallback {
        TrackInfoCallback(Audio288340 audio, AudioItem audioItem) {
            this.audio = audio;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackLoaded(StreamMetadata metadata) {
            audio.showTrackInfo(audioItem, metadata);
        }

        @Override
        public final void onError(String badHtml, int errorType) {
            switch (errorType) {
                case MetadataFetchTask.ERROR_HTTP:
                case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                    audio.lastBadHtml = badHtml;
                    break;
                case MetadataFetchTask.ERROR_NETWORK:
                    break;
            }
        }

        final Audio288340 audio;
        final AudioItem audioItem;
    }

    /**
     * Removes dialog 3, then fills the track fields from the item and the loaded info. A null info
     * leaves artist, album and year empty. All fields are set before updateTrackViews and
     * showDialog(2), so the dialog shows the new values.
     */
    private static final class AssetInfoCallback implements TrackInfoListener {
        AssetInfoCallback(Audio288340 audio, AudioItem audioItem) {
            this.audio = audio;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.resetTrackInfoScroll();
            audio.trackInfoTitle = audioItem.title;
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = audioItem.description;
            audio.updateTrackViews();
            audio.showingTrackInfo = true;
            audio.hideRefreshAction();
            audio.showDialog(2);
        }

        final Audio288340 audio;
        final AudioItem audioItem;
    }

    /**
     * Shows the item's own title and description with artist, album, year and shoutcast cleared. The
     * fields are set before updateTrackViews and showDialog(2).
     */
    private static final class AssetFailedRunnable implements Runnable {
        AssetFailedRunnable(Audio288340 audio, AudioItem audioItem) {
            this.audio = audio;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.resetTrackInfoScroll();
            audio.hideRefreshAction();
            audio.trackInfoTitle = audioItem.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = audioItem.description;
            audio.updateTrackViews();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        final Audio288340 audio;
        final AudioItem audioItem;
    }

    /**
     * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
     */
    private static final class NoPendingItemRunnable implements Runnable {
        NoPendingItemRunnable(Audio288340 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio288340 audio;
    }
}
