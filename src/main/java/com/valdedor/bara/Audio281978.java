/*
 * Runs an audio player screen that lists one fixed playlist and drives a bound AudioService by
 * sending it start-service intents with play, pause, stop, next and previous actions. The playlist
 * is either built at once from the track resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio281978_PlaylistManager. That manager's broadcasts hand the result
 * back through its shared getCurrentPlaylist slot. onStart binds the player and cache services,
 * starts a CacheStateTask and registers three receivers, and onStop undoes each of these, so the
 * two must stay paired. Shuffle and repeat modes live in shared preferences, while ringtone,
 * notification and alarm requests pass through write-settings and storage permission steps before
 * SetRingtoneService is started.
 */
package com.valdedor.bara;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the transport and mode buttons and as the adapter's track-click
 * and context-menu callback, so list rows and controls all report back into this one activity and
 * its shared fields.
 */
public class Audio281978 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuCreator  {
	
	private static boolean sAutoStart = true;
	/**
	 * Set true only in playerConnection.onServiceConnected and false on disconnect or in onStop;
	 * together with serviceStartRequested it keeps onStart and playTrackAt from binding twice, and
	 * it tells onStop whether unbindService is needed.
	 */
	private boolean serviceBound = false;
    /**
     * True from the moment a bind is issued until onStop, which covers the gap before the
     * connection callback arrives and sets serviceBound.
     */
    private boolean serviceStartRequested = false;
    /**
     * Background color last delivered to onToolbarSwatchReady, also painted onto the music
     * controls.
     */
    private int toolbarColor;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from ColorUtils.resolveColor, and
     * both share paths pass it back to ColorUtils.resolveColor when they have no text of their
     * own.
     */
    int themeColor = -1;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * GET_TRACK_INFO spinner starts a fetch, and the TRACK_INFO dialog shows what the fetch
     * produced.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission. Each maps to one RingtoneManager type both in
     * requestStoragePermissionFor and in onRequestPermissionsResult, and the same code travels
     * through the write-settings detour as pendingRequestCode.
     */
    private static final int EXT_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int EXT_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int EXT_STORAGE_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the pending sound request.
     */
    private static final int MANAGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Permission name passed to both checkSelfPermission and requestPermissions, so all storage
     * checks and requests here use this one string.
     */
    private static final String WRITE_SETTINGS_PERMISSION_ID = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * The permission flow's memory of what was asked for, surviving the trip to another screen and
     * back; -1 in both means nothing is pending, and every denial, cancel and completion resets
     * them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null, keeping registration one-to-one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These keys live in two stores: list index, current track and player state go to this
     * activity's own getPreferences file, while the shuffle and repeat keys go to the shared
     * com.valdedor.bara.AudioActivity file.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo or AssetInfoCallback, saved in
     * onSaveInstanceState and read back in onCreate; a null or empty field hides its whole
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * The running cache check, created fresh in each onStart and cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;
    private boolean cacheBound;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the old one on screen.
     */
    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheContract cacheSession;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    /**
     * Starting tints for the controls, replaced by applyThemeColors from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeIconColor = -0x20000001;
    private int inactiveIconColor = -0x20000001;

    /**
     * The item whose info is being fetched: set before showDialog(DIALOG_GET_TRACK_INFO), read in
     * onPrepareDialog, and cleared when a result, error or cancel arrives. It is saved in the
     * bundle, so a recreated activity can resume the fetch and asks the manager for a fresh list.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task in flight, kept so a spinner cancel or onDestroy can cancel it; every result
     * path sets it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed with one of the two codes in
     * TrackInfoCallback.onError; isNewBadHtml compares against it, so that stream then opens its
     * info dialog from the item alone without another fetch.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. It is replaced by the service's own instance on connect when
     * they match, and by a loaded or expanded list from the playlist manager.
     */
    private Playlist playlist;
    /**
     * playlistExpandable selects the load or expand path over building the list directly;
     * refreshPending, when true, makes the next connect or list refresh start playback at track 0.
     */
    private boolean retainingConfig, playlistExpandable, refreshPending;

    /**
     * needRefreshAction decides whether the refresh menu item is kept; progressWhenReady records a
     * spinner request made before that menu item existed.
     */
    private boolean needRefreshAction, progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is meant to be visible; it is saved in the bundle and makes
     * onCreate ask for a fresh playlist.
     */
    boolean showingTrackInfo;



    /**
     * Builds the share text. Artist, album and year follow the title in parentheses, with empty
     * ones left out. For example, title "Song", artist "Ann", album "", year "Live" gives "Song
     * (Ann, Live)". For a remote item, a space and the uri are added.
     */
    private String buildListeningText(AudioItem item) {
        // Starts empty so a null item still yields the listening_to text with an empty title.
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // An artist, album or year counts only when non-null and non-empty, so an empty
                // string is treated exactly like a missing value.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;

                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }

                    title = title + ")";
                }

                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                // With no title the uri alone is used, or an empty string when there is no uri
                // either; no parentheses are built in this branch.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        // Every path, a null item included, ends here, with the built title as the single argument
        // of the listening_to format.
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request first so the dialog and permission callbacks can find it later. It then
     * takes one of three routes: show a rationale dialog whose OK asks again, ask the system
     * directly, or, when permission is already held, set the sound at once and clear the pending
     * pair.
     */
    private void requestStoragePermissionFor(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, WRITE_SETTINGS_PERMISSION_ID) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_SETTINGS_PERMISSION_ID)) {
                // We've been denied once before. Explain why we need the permission, then ask again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code read from the field here equals the requestCode
                                        // stored on entry; onRequestPermissionsResult later reads
                                        // pendingTrackIndex to know which track to set.
                                        ActivityCompat.requestPermissions(Audio281978.this, new String[]{WRITE_SETTINGS_PERMISSION_ID}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button drop the pending request, so a
                                    // later permission result or settings return cannot act on
                                    // stale values.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // We've never asked. Just do it.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_SETTINGS_PERMISSION_ID}, requestCode);
            }
        } else {
            // We already have permission. Do the thing.
            switch (requestCode) {
                // An unknown request code sets nothing here, but the pending pair is still cleared
                // below.
                case EXT_STORAGE_PERMISSION_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case EXT_STORAGE_PERMISSION_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case EXT_STORAGE_PERMISSION_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Done
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved json file, with maxAgeMillis bounding
     * how old the saved copy may be; onCreate passes 0 when a track info dialog is showing or
     * pending and a day otherwise. The result arrives later in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.valdedor.bara.Audio281978.PlaylistManager.action.LOAD", null, this, Audio281978_PlaylistManager.class);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", "Audio281978_playlist.json");
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Reached from TrackInfoCallback, from AssetFailedRunnable and directly from onPrepareDialog
     * for a stream whose uri is lastBadHtml. It clears the fetch state at once, then posts the
     * dialog work to mainHandler, so the spinner is removed and the info dialog shown on the main
     * thread whatever thread called it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // A null result, or the exact StreamMetadata.empty() instance compared by
                    // identity, shows only the item's title and leaves the stream section empty
                    // and hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes beneath the item title after a blank
                            // line; item "Radio One" with song "Tune" gives Radio One, two line
                            // separators, then Tune.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds one line each for status, listeners, peak, max and bitrate,
                        // joined with the platform line separator. A status other than 0
                        // counts as online.
                        trackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Streams carry no artist, album or year, so those sections are emptied and
                    // hidden, the description comes from the item, and the dialog opens scrolled
                    // to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

	/**
	 * SHUFFLE tints the button with the active color; SEQUENTIAL and any other value reset the
	 * icon and tint it with the inactive color. A missing button makes this a no-op.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    // Shuffling
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // Sequential
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
	}

    /**
     * Applies the mode to the local list and to the service's list, which may be separate objects
     * or the same one, then updates the button, persists the mode name and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // When the service's list is the same object as the local one, it was already shuffled
        // above; hasSameOrderAs then decides whether it is shuffled again.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrderAs reports that its order
                // differs from the local list.
                if (playlist == null || !servicePlaylist.hasSameOrderAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored as the enum name so getShuffleMode can read it back with valueOf; commit writes
        // synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint; OFF and any other value show the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    // Repeating current track
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    // Repeating all tracks
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                case OFF:
                default:
                    // Repeat off
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter and the local list through its field, then
     * the button, the stored preference and the optional toast follow, in the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
			playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    /**
     * Shows exactly one of the play and pause buttons. A playing state counts only when the
     * service holds this list, so when another list plays, the play button stays visible. Both
     * buttons are looked up on first use and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Is it playing _this playlist_?
        if (isPlaying) {
            isPlaying = this.isPlayingThisPlaylist();
        }

        ImageButton playButton = this.playButton;

        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
			this.playButton = playButton;
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        ImageButton pauseButton = this.pauseButton;

        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
			this.pauseButton = pauseButton;
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the uri is non-null and differs from lastBadHtml; a null uri counts as not
     * new, so onPrepareDialog shows basic info without starting a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSystemSettings is false. OK opens the system write-settings screen for
     * this package; onActivityResult then resumes with requestStoragePermissionFor, using the
     * stored code and track if the permission was given.
     */
    private void requestWriteSettingsFor(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Take the user to the Settings panel to allow modifying settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valdedor.bara"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Called with a freshly loaded or expanded list. When the service already holds a list, the
     * new one is accepted only if matches or isSameAs connects them. For an isSameAs match, the
     * index of the track the service is playing is carried into the new list and the service's
     * playback state copied across. The list is then installed in the service with startIndex
     * reset.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.normalize();

                // Both callers assign the field before calling, so here this.playlist and the
                // parameter are the same object.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // Lists don't match
                        return;
                    }

                    // The service's current index is trusted only while the item at that index is
                    // still the one it is playing; otherwise the playing item is looked up in the
                    // new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    int index = currentIndex;

                    // If we're not already playing the track set as current in the old list, get the
                    // correct index in the new
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        index = -1;

                        if (serviceCurrentItem != null) {
                            // Try to find it by ID
                            index = playlist.indexOf(serviceCurrentItem);

                            if (index == -1) {
                                // If that failed, try to find it by URL
                                index = playlist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playbackState = audioService.getPlaybackState();
            }

            // Associate target playlist with service and init
            audioService.setPlaylist(playlist);
            // Reset to 0 on every hand-off of a list to the service, as in the other hand-offs
            // here.
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the Toast once and reuses it, so rapid mode changes replace the text instead of
     * queuing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbarTextColor of -1 derives the active color from the toolbar theme; any other value is
     * used directly. The inactive color is then derived from the theme relative to the active one,
     * or equals it when no theme resolves. Transport buttons, title and times get the active tint,
     * shuffle and repeat the inactive one until their update methods recolor them.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                this.activeIconColor = ThemeUtils.getColorFromTheme(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            this.activeIconColor = toolbarTextColor;
        }

        this.inactiveIconColor = this.activeIconColor;

        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColorFromTheme(ThemeUtils.obtainTheme(this, theme), this.activeIconColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }

    }

    /**
     * Checks in order for mounted external storage, a loaded list and a valid index, then turns
     * away live streams and, for ringtones only, devices without phone service. Only after all
     * checks is SetRingtoneService started with the item, the list's folder and the sound type;
     * each failed check shows its own toast.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
		// Is there some sort of external mountable storage?
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (storageMounted) {
            if (this.playlist != null) {
                AudioItem item = null;

                if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set a ringtone without phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valdedor.bara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valdedor.bara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.valdedor.bara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Looks the view up on first use and caches it, so later calls only set text.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Moves the local current index first, then acts only if the adapter has an item at that row
     * and the service is known: the list is handed over and the play action sent with the row
     * index. If the player isn't bound yet the same intent is used to bind, otherwise the seek bar
     * is refreshed at once. While audioService is null nothing is played.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = (audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null);

        if (item != null) {
            if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setShouldPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.valdedor.bara.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar rewrite the title
                // from the service's now-playing text.
                this.trackTitleView = null;

                if (!this.serviceBound) {
					this.serviceStartRequested = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps the three RingtoneManager types to the display names used in error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Shouldn't ever get here
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * bundle and compared against no_track when playback stops.
     */
    private String statusText;

    private void setTrackTitle(String title) {
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a list carrying only the id, modes and activity name, parks it with the manager
     * through setCurrentPlaylist, then asks the manager to expand it from the four track resource
     * arrays and save the result. The spinner shown here is hidden by PLAYLIST_EXPANDED or by an
     * ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valdedor.bara.Audio281978.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio281978_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the list onCreate builds directly from the resource arrays.
        builder.id = "Audio281978/playlist_767941_633959_281978";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();

        Playlist playlist = builder.build();

        Audio281978_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281978_track_files);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281978_track_titles);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281978_track_descriptions);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281978_track_types);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", "Audio281978_playlist.json");
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call and swaps the list into it afterwards, then scrolls to the
     * row saved by savePlaybackState. When refreshPending is set and the service is stopped, or
     * paused on a different list, playback starts at track 0, and the flag is then cleared whether
     * or not playback started.
     */
    void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // Update the UI
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio281978));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();

                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }

            // The activity's own preference file, where savePlaybackState stores the first visible
            // row; row 0 is used when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean matchingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                boolean needStart = this.audioService.isStopped();

                if (!needStart) {
                    // Paused on another playlist, so switch to this one
                    if (this.audioService.isPaused()) {
                        if (!matchingPlaylist) {
                            needStart = true;
                        }
                    }
                }

                if (needStart) {
					playTrackAt(0);
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF used when nothing is stored; the list, the service and
     * finally OFF are consulted only when the preferences object is null. A stored name that isn't
     * a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);

        // Did we get it from preferences?
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Did we get it from the playlist?
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the list, the
     * service and SEQUENTIAL only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);

        // Did we get it from preferences?
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Did we get it from the playlist?
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state and current index, into the activity's own preferences. It runs from onPause
     * and before a manual refresh, and saves nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row, for example while the list is empty, falls back to the top
            // row.
            if (index == RecyclerView.NO_POSITION) {
                // Offscreen, so take a guess
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests only whether the service's list isSameAs this one, not whether sound is playing;
     * callers pair it with the playback state or the service's isPlaying.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Reports true before API 23, where Settings.System.canWrite doesn't exist, so the context
     * menu goes straight to the storage permission step there.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;

        // This is only for Marshmallow and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts a spinner in place of the refresh item's view. If the menu isn't created yet,
     * progressWhenReady remembers the request and onCreateOptionsMenu applies it once the item
     * exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            this.progressWhenReady = false;
        } else {
            // It'll be started as soon as it is ready
            this.progressWhenReady = true;
        }
    }

    /** Starts the track info dialog at its top for the item it is about to show. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Restores the refresh item's normal view and clears any remembered spinner request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call and disables it unless the service holds this list.
     * Otherwise it loads max, position, both time texts and the play/pause buttons from the
     * service, showing 0:00 for a position or duration of -1. While playing, progressUpdater is
     * posted a second later and reschedules itself. Only drags by the user seek, and only when
     * this list is loaded.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is rewritten only when the cached view was dropped, as playTrackAt
                    // and onStop do.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentSeekPosition;
                    int position = this.audioService.getPosition();

                    if (position != -1) {
                        currentSeekPosition = position;

                        this.seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                    } else {
                        currentSeekPosition = 0;

                        this.seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    String durationTime;

                    if (duration != -1)
                        durationTime = TimeFormat.format(duration);
                    else
                        durationTime = "0:00";

                    setTotalTimeText(durationTime);

                    if (this.audioService.isPlaying()) {
                        // The first update comes one second later; progressUpdater then keeps
                        // posting itself while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * On connect it stores the service, refreshes the controls and starts the blinker if paused.
     * If the service already holds a non-empty list that isSameAs the local one, its instance
     * replaces the local list; if it holds none, the local list is given to it. A different
     * non-empty list in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // From here the activity and the service share one Playlist object, so
                            // index and mode changes made by either are seen by both.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);

                            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A service with no list or an empty one receives the local list, with
                        // startIndex 0 and setShouldPlay(false) as in the other hand-offs.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setShouldPlay(false);
                    }
                }

                // This class only ever sets refreshPending to false. When it is true,
                // connecting starts playback from the first track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are set from the stored modes after the connect, whether or not the list
            // was swapped.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service and queues Audio281978_cache.dat with it; on
     * disconnect it clears cacheBound and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile("Audio281978_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run BlinkController makes flips the current-time text between visible and invisible to
     * show a paused state; since blinkOn starts false, the first run hides it. Playing, Preparing
     * and Stopped stop the blinker and force the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Copies the service position into the bar and time text and posts itself again a second later
     * while the service plays; once isPlaying is false it stops rescheduling. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Switches for the context-menu entries and the toolbar share action; each context-menu switch
     * is checked again when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

	/**
	 * Rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles only the return from the write-settings screen: if writing is now allowed and a
     * request is pending, the storage step resumes with the stored code and track; otherwise the
     * pending pair is cleared. Every result still goes on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    this.requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User denied permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the list to the service and plays its current index,
     * or 0 without a list. Prev and next go to the service only when it holds this list; otherwise
     * they move the local list's current index and redraw the rows without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    // Play the current track (which may not have been scheduled yet)
                    int trackIndex = 0;

                    // A list whose current index is -1 sends -1 as the track index.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.valdedor.bara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valdedor.bara.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause the service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop the service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Goes through the service only when it holds this list; otherwise just the local
                // current index moves back.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Each press toggles between SEQUENTIAL and SHUFFLE, starting from the mode read
                // from preferences rather than from the list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // the stored mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        // To current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // To all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // To off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cancels a running info fetch so its result finds nothing pending, and drops the service
     * reference; the binding itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu from the resource
		MenuInflater inflater = getMenuInflater();
    	// The refresh and share items are removed after inflating when disabled, so the menu
    	// resource must define both.
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// Show the share action
    	if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
    		menu.removeItem(R.id.share);
    	}

    	// The refresh item is kept only for lists that need it; a spinner requested before the
    	// menu existed is applied now through progressWhenReady.
    	if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressWhenReady) {
                showRefreshAction();
            }
    	} else {
            this.refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll state and then re-expands the list. The shuffle entries leave
     * handled false, so the superclass sees them too, while the repeat entries count as handled
     * only when a list is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

    	switch (item.getItemId()) {
            case R.id.goto_current_track:
            	handled = true;

        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	break;
    		case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();

                handled = true;
                break;
            case R.id.share:
                String text = "";

                // A prepared service supplies the now-playing text, with the uri added for remote
                // items. Without one, the text is built from the list's current item. When no text
                // results, the app's name fills the string.
                if (audioService != null && audioService.hasTrack()) {
                    // With a prepared service, its now-playing text is used unless it equals the
                    // no_track text.
                    String listeningTo = audioService.getNowPlayingText();

                    if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, listeningTo);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        // Remote items add a space and their uri after the text, or the uri alone
                        // when there was no text.
                        if (currentItem.hasLink()) {
							if (text.length() > 0) {
								text = text + " ";
							}

							text = text + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		// Without a prepared service, the text is built from the list's current item,
            		// provided the list has a current index.
            		text = buildListeningText(playlist.getCurrentItem());
            	}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.resolveColor(this, themeColor));
				}

				// Handed to whatever activity accepts plain-text ACTION_SEND; the system decides
				// which one.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                handled = true;

                if (this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent2);
                }

                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;

					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
        }

    	if (!handled) {
    		handled = super.onOptionsItemSelected(item);
    	}

        return handled;
    }

    /**
     * Inflates the music controls stub, wires the button listeners and list, restores dialog and
     * status state from the bundle, then obtains a playlist one of three ways: build it now, ask
     * the manager to load an expandable one, or, while the manager is already loading, only
     * restore the refresh flags and spinner.
     */
    @Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
        setToolbarTitle(R.string.Audio281978_activity_title);

    	ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		// Hide the frame if there's no layout
    	if (musicControls != null) {
    		// The controls layout is set in code, so the stub only marks where the music controls
    		// go.
    		musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			View inflated = musicControls.inflate();

    		if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
		}

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
		
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.resolveColor(this);
        }

        boolean havePendingInfo = false;

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            // These keys must match onSaveInstanceState exactly, spelling included.
            this.lastBadHtml = bundle.getString("LastBad7Html");

            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");

            if (this.pendingTrackInfoItem != null) {
                havePendingInfo = true;
            }

            // Restore state
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            // Restored so a recreated track info dialog shows the same content without another
            // fetch.
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Restore status
            this.statusText = bundle.getString("StatusText");

            // Restoring the saved title also fills the title view if it is present yet.
            if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so no restored state starts playback by itself.
        refreshPending = false;

        // A load already in progress will deliver its broadcast to this activity once onStart
        // registers the receiver, so no second request is sent.
        if (!Audio281978_PlaylistManager.isLoading(this)) {
    		this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio281978_track_types, R.array.Audio281978_track_files);

    		if (this.playlistExpandable) {
                this.needRefreshAction = true;

    			// A showing or pending track info dialog asks for a maxAge of 0; otherwise a saved
    			// list up to a day old is acceptable.
    			boolean fresh = showingTrackInfo || havePendingInfo;
    			long maxAgeMillis = (fresh ? 0L : DateUtils.DAY_IN_MILLIS);

    			this.loadPlaylistWithMaxAge(maxAgeMillis);
    		} else {
    			// Not an expandable playlist, so it ought to exist immediately
    	        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A list that can't expand is built directly from the four resource arrays with
                // the stored modes and shown at once, without a round trip through the manager.
                builder.id = "Audio281978/playlist_767941_633959_281978";
                builder = builder.addTracks(this,
                    R.array.Audio281978_track_files,
                    R.array.Audio281978_track_titles,
                    R.array.Audio281978_track_descriptions,
                    R.array.Audio281978_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityName = this.getClass().getName();

                this.playlist = builder.build();
                this.refreshPlaylistView();
    		}
    	} else {
    		// On a fresh start with the manager mid-load, the expandable flag is recomputed here;
    		// after recreation the values restored from the bundle stand.
    		if (bundle == null) {
    			this.playlistExpandable = Playlist.isExpandable(this,
    				R.array.Audio281978_track_types, R.array.Audio281978_track_files);
    			this.needRefreshAction = this.playlistExpandable;
    		}

    		// Show the throbber if it was showing (or is showing _now_)
			if (Audio281978_PlaylistManager.isExpanding(this)) {
				// Brings the spinner back for an expansion that was running before the activity
				// was recreated.
				this.showRefreshAction();
    		}
    	}

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 derives the icon colors from the toolbar theme until onToolbarSwatchReady
        // supplies a text color.
        this.applyThemeColors(-1);
    }

    /**
     * Binds the player with a START action unless a bind is bound or requested, binds the cache
     * service unless bound, launches a new CacheStateTask and registers the three receivers that
     * onStop removes, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            
            Intent intent = new Intent("com.valdedor.bara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valdedor.bara.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A new task is made each time because an AsyncTask can be executed only once; if the list
        // or cache service is not ready when it runs, doInBackground changes nothing.
        cacheStateTask = new CacheStateTask();
        cacheStateTask.activity = this;
        cacheStateTask.execute();

        if (audioServiceReceiver == null) {
            // Receives the player's state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver acts only while the service holds this list.
            IntentFilter intentFilter = new IntentFilter("com.valdedor.bara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valdedor.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valdedor.bara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valdedor.bara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valdedor.bara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valdedor.bara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valdedor.bara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // Receives every outcome of the playlist manager, including the load, expand and save
            // requests sent from this activity.
            IntentFilter intentFilter = new IntentFilter("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * both services, unregisters the receivers and drops the cached title view and seek bar so the
     * next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio281978_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // serviceStartRequested is included because a bind may be issued before the connection
        // callback sets serviceBound.
        if (this.serviceBound || this.serviceStartRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marked here and cleared in onPause.
    	this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A grant sets the sound for the track held in pendingTrackIndex; a denial sets nothing.
     * Unknown codes go to the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXT_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case EXT_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case EXT_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset our info no matter what
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable lists, an EXPANDED status runs expansion again and a SAVED status reloads
     * with a day's max age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();

    	if (this.playlistExpandable) {
    		AdManager.refresh();

    		PlaylistStatus status = Audio281978_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    	// A background of -1 leaves the music controls' color as it was.
    	if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

	    	final LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);

	    	if (musicLayout != null) {
	            musicLayout.setBackgroundColor(toolbarColor);
	        }
    	}

        // A textColor of -1 makes applyThemeColors derive the colour from the toolbar theme.
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Saving here captures the scroll row and current track even when the activity is then
    	// destroyed.
    	this.savePlaybackState();
    	this.retainingConfig = false;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Saves the pending fetch item, the bad stream uri, dialog contents and status flags that
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
        // restores 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Save state
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        // Save status for restore
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Status bar
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * DIALOG_GET_TRACK_INFO is an indeterminate spinner whose cancel stops the running fetch and
     * clears the pending item. DIALOG_TRACK_INFO inflates trackInfoView for onPrepareDialog to
     * fill; OK or cancel clears showingTrackInfo so a recreated activity won't reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the spinner it chooses how to fetch: live streams use MetadataFetchTask unless their uri
     * is lastBadHtml, assets are opened from the asset manager inside the list's folder, and other
     * items use RemoteTrackInfoTask. With no pending item, a posted runnable removes the spinner.
     * For the info dialog each field fills its section, and an empty one hides heading, divider
     * and text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                AudioItem item = this.pendingTrackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewBadHtml(item.uri)) {
                            TrackInfoCallback callback = new TrackInfoCallback(this, item);

                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        AssetInfoCallback assetCallback = new AssetInfoCallback(this, item);

                        // Assets go through an AssetFileDescriptor; remote items are fetched by
                        // uri.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(assetCallback);
                            this.trackInfoTask = assetTask;

                            try {
                                String assetFile = item.uri;
                                String audioFolder = (playlist != null ? playlist.folder : null);

                                // A folder "music" turns uri "a.mp3" into "music/a.mp3"; a null or
                                // empty folder leaves the uri as it is.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFile = audioFolder + "/" + assetFile;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFile);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Sorry, couldn't get file
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    // Posted so onPrepareDialog finishes before showTrackInfo
                                    // removes the spinner and opens the basic info dialog.
                                    mainHandler.post(new AssetFailedRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(assetCallback);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new NoPendingItemRunnable(this));
                    }
                }

                break;
            case DIALOG_TRACK_INFO:
                // Fills nothing when the dialog is no longer meant to be showing or the view
                // wasn't inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // A null or empty title shows track_has_no_title instead of a blank
                        // heading.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                    // Heading, divider and text change visibility together; the same pattern
                    // repeats for album, year, stream status and description.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description branch restores the saved scroll, posted so it
                            // runs after layout; with no description the saved offset is not
                            // applied.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
        }
    }




    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; an unexpected repeat value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                int repeatMenuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(repeatMenuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Parks the current list with the manager, which the SAVE action writes to the json file; the
     * outcome comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valdedor.bara.Audio281978.PlaylistManager.action.SAVE", null, this, Audio281978_PlaylistManager.class);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", "Audio281978_playlist.json");

        Audio281978_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }




    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
			this.playTrackAt(position);
        }
    }

    /**
     * Each added entry carries its action as the group id and the row position as the item id,
     * which onContextItemSelected decodes. Track info is offered only when the row has an item;
     * the ringtone entry also needs phone service. An invalid position adds nothing.
     */
    @Override
    public final void populateTrackMenu(ContextMenu contextMenu, int position) {
        AudioItem item;

        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);

            if (item != null) {
                // Set name from playlist
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Default name
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Menu items created in populateTrackMenu carry the list position as their item id and the
        // action as their group id.
        int position = item.getItemId();

        // The item id is the row position that populateTrackMenu stored; the group id picks the
        // action.
        if (position != -1) {
            switch (item.getGroupId()) {
                // The item is parked in pendingTrackInfoItem, and onPrepareDialog starts the fetch
                // when the spinner is prepared.
                case 6: {
                    handled = true;

                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);

                        if (trackItem != null) {
                            this.pendingTrackInfoItem = trackItem;

                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                    break;
                }
                // Ringtone, notification and alarm share one path: the write-settings grant first,
                // then storage permission, then setItemAsSound.
                case 1:
                    handled = true;

                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            this.requestStoragePermissionFor(EXT_STORAGE_PERMISSION_RINGTONE, position);
                        } else {
                            this.requestWriteSettingsFor(EXT_STORAGE_PERMISSION_RINGTONE, position);
                        }
                    }

                    break;
                case 2:
                    handled = true;

                    if (this.notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            this.requestStoragePermissionFor(EXT_STORAGE_PERMISSION_NOTIFICATION, position);
                        } else {
                            this.requestWriteSettingsFor(EXT_STORAGE_PERMISSION_NOTIFICATION, position);
                        }
                    }

                    break;
                case 3:
                    handled = true;

                    if (this.alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            this.requestStoragePermissionFor(EXT_STORAGE_PERMISSION_ALARM, position);
                        } else {
                            this.requestWriteSettingsFor(EXT_STORAGE_PERMISSION_ALARM, position);
                        }
                    }

                    break;
                case 4: {
                    handled = true;

                    // The text comes from buildListeningText for the chosen row rather than for
                    // the playing track.
                    if (this.shareMenuEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);

                            if (audioItem != null) {
                                String text = this.buildListeningText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.resolveColor(this, this.themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                // Groups 12 and 11 queue a download for downloadable, non-stream items, through
                // the bound cache service or, when it isn't bound, through a DOWNLOAD intent; 12
                // passes false for the last download argument and the AUTOPLAY extra, 11 passes
                // true.
                case 12: {
                    handled = true;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.valdedor.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valdedor.bara.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 11: {
                    handled = true;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.valdedor.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valdedor.bara.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }
                // Deletes the row's cached file through the bound service, or by a DELETE intent
                // when the service isn't bound.
                case 19: {
                    handled = true;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valdedor.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case 13: {
                    handled = true;

                    // Cancelling needs the bound cache service; without one this does nothing.
                    if (this.playlist == null || this.audioCacheService == null) {
                        break;
                    }

                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                }
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 14: {
                    handled = true;

					this.playTrackAt(position);
                    break;
                }
                case 15: {
                    handled = true;

					this.playTrackAt(position);
                    break;
                }
                case 16:
                    handled = true;

                    if (this.audioService != null && this.playlist != null) {
                        // Acts only for the current row of a list the service holds; other rows
                        // are ignored.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setShouldPlay(false);

                            // Pause the playing item
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17:
                    handled = true;

                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setShouldPlay(false);

                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                // For the current row of the service's list it seeks to 0 and zeroes the cached
                // progress; for any other row only the cached progress is zeroed, which needs the
                // cache service. Rows redraw only if one of these happened.
                case 18:
                    handled = true;

                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;

                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setShouldPlay(false);

                            // Seek back to the start
                            this.audioService.seekTo(0);

                            // Set the cached progress to 0
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            }

                            updated = true;
                        } else {
                            if (this.audioCacheService != null) {
                                // Set the cached progress to 0, even if it's the wrong playlist
                                this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio281978_activity_title);
    }

    /**
     * Holds the activity weakly so a slow fetch doesn't keep a finished activity in memory, and
     * does nothing once it is gone. On load it copies the tag fields, falls back to the item's
     * title when the tags have none, clears the fetch state and swaps the spinner for the info
     * dialog.
     */
    private static final class AssetInfoCallback implements TrackInfoListener {

        private WeakReference<Audio281978> activity;
        private AudioItem assetItem;

        private AssetInfoCallback(Audio281978 activity, AudioItem assetItem) {
            this.activity = new WeakReference<Audio281978>(activity);
            this.assetItem = assetItem;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo assetTrackInfo) {
            Audio281978 activity = this.activity.get();

            if (activity != null) {
                String title = null;
                String artist = null;
                String album = null;
                String year = null;

                if (assetTrackInfo != null) {
                    title = assetTrackInfo.title;
                    artist = assetTrackInfo.artist;
                    album = assetTrackInfo.album;
                    year = assetTrackInfo.year;
                }

                if (title != null && title.length() > 0) {
                    activity.trackInfoTitle = title;
                } else {
                    activity.trackInfoTitle = this.assetItem.title;
                }

                activity.trackInfoArtist = (artist != null ? artist : "");
                activity.trackInfoAlbum = (album != null ? album : "");
                // A missing year is left empty and hides the year section.
                activity.trackInfoYear = (year != null ? year : "");
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = this.assetItem.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;

                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;

                activity.removeDialog(DIALOG_GET_TRACK_INFO);
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        }

        /**
         * Removes the spinner; the pending item and task fields are left for the other paths to
         * clear.
         */
        public void trackInfoCancelled() {
            Audio281978 activity = this.activity.get();

            if (activity != null) {
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    }

    /**
     * Passes stream metadata on to showTrackInfo. On error it records the url for the two listed
     * codes, so isNewBadHtml skips the fetch next time, and clears the pending item.
     */
    private static final class TrackInfoCallback implements MetadataFetchTask.TrackCallback {

        private WeakReference<Audio281978> activity;
        private AudioItem metadataItem;

        private TrackInfoCallback(Audio281978 activity, AudioItem metadataItem) {
            this.activity = new WeakReference<Audio281978>(activity);
            this.metadataItem = metadataItem;
        }

        @Override
        public void onTrackLoaded(StreamMetadata metadata) {
            Audio281978 activity = this.activity.get();

            if (activity != null) {
                activity.showTrackInfo(this.metadataItem, metadata);
            }
        }

        @Override
        public void onError(String url, int code) {
            Audio281978 activity = this.activity.get();

            if (activity != null) {
                // Codes -1 and -3: the server has no status page, so it is not asked again.
                if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_HTTP) activity.lastBadHtml = url;
                activity.pendingTrackInfoItem = null;
            }
        }
    }

    // Falls back to the basic track info when the asset can't be opened
    private static final class AssetFailedRunnable implements Runnable {

        private WeakReference<Audio281978> activity;
        private AudioItem assetItem;

        private AssetFailedRunnable(Audio281978 activity, AudioItem assetItem) {
            this.activity = new WeakReference<Audio281978>(activity);
            this.assetItem = assetItem;
        }

        @Override
        public void run() {
            Audio281978 activity = this.activity.get();

            if (activity != null) {
                activity.showTrackInfo(this.assetItem, StreamMetadata.empty());
            }
        }
    }

    /**
     * Removes the spinner when onPrepareDialog found no pending item to fetch.
     */
    private static final class NoPendingItemRunnable implements Runnable {

        private WeakReference<Audio281978> activity;

        private NoPendingItemRunnable(Audio281978 activity) {
            this.activity = new WeakReference<Audio281978>(activity);
        }

        @Override
        public void run() {
            Audio281978 activity = this.activity.get();

            if (activity != null) {
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files and player for each track in the
     * list, off the main thread. Downloaded flags are cleared when the file can't be confirmed,
     * queued items are downloaded when auto download allows, and PLAYING or STREAMING marks move
     * to STOPPED unless the row is the player's current item. That item then gets STREAMING,
     * PLAYING or PAUSED, and a true result redraws the rows.
     */
    final class CacheStateTask extends AsyncTask {

        Audio281978 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean stateChanged = false;

            // Does nothing until both the list and the cache service are available.
            if (this.activity.playlist != null) {
                if (this.activity.audioCacheService != null) {
                    boolean keepDownloads = CachePrefs.isKeepDownloads();
                    boolean canDownload = CachePrefs.isAutoDownloadEnabled();

                    AudioItem currentItem = null;

                    if (this.activity.audioService != null) {
                        // One more sanity check
                        boolean isThisList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

                        // With another list in the player, currentItem is AudioItem.empty() and
                        // isThisList is false, so the status sync below only resets rows.
                        if (isThisList) {
                            currentItem = this.activity.audioService.getCurrentItem();
                        } else {
                            currentItem = AudioItem.empty();
                        }

                        int count = this.activity.playlist.size();

                        // Checks isCancelled on each row so the cancel from onStop ends the loop
                        // early.
                        for (int i = 0; i < count && !this.isCancelled(); i++) {
                            AudioItem item = this.activity.playlist.getItem(i);

                            if (item == null) {
                                continue;
                            }

                            String fromUri = item.uri;

                            boolean isCurrent = item.isSameTrackAs(currentItem);

                            // If it's in the DB
                            if (this.activity.audioCacheService.contains(fromUri)) {
                                // Reset the state from the DB
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);

                                // If keeping downloads is off, or the file is missing, the
                                // item is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    // Confirmed only when keepDownloads is on, the uri is
                                    // non-empty and the file at the service's path exists.
                                    boolean isDownloaded = false;

                                    if (keepDownloads && this.activity.audioCacheService != null) {
                                        if (fromUri != null && fromUri.length() > 0) {
                                            File file = new File(this.activity.audioCacheService.getFilePath(fromUri));
                                            isDownloaded = file.exists();
                                        }
                                    }

                                    if (!isDownloaded) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        stateChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If it's supposed to be QUEUED
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // If it can be downloaded and it's not a stream
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Schedule it to actually be downloaded
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // Runs for rows not queued for download, or whenever auto
                                    // download is off.
                                    boolean isPlaying = (state == CacheItem.CacheState.PLAYING);
                                    boolean isStreaming = (state == CacheItem.CacheState.STREAMING);

                                    if (isPlaying || isStreaming) {
                                        // Sync current status
                                        if (!isThisList || !isCurrent) {
                                            // This was marked as playing but isn't now, so reset it
                                            this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                            stateChanged = true;
                                        }
                                    }
                                }
                            }

                            // The player's current row of this list is marked STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is when stopped.
                            if (isThisList) {
                                if (isCurrent) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                            stateChanged = true;
                                        } else {
                                            this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                            stateChanged = true;
                                        }
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // No player, so only check the downloaded files
                        int count = this.activity.playlist.size();

                        // Same downloaded-file check as above, without any status sync.
                        for (int i = 0; i < count && !this.isCancelled(); i++) {
                            AudioItem item = this.activity.playlist.getItem(i);

                            if (item == null) {
                                continue;
                            }

                            String fromUri = item.uri;

                            // If it's in the DB
                            if (this.activity.audioCacheService.contains(fromUri)) {
                                // Reset the state from the DB
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    // Reset the downloaded state if it's missing
                                    boolean isDownloaded = false;

                                    if (keepDownloads && this.activity.audioCacheService != null) {
                                        if (fromUri != null && fromUri.length() > 0) {
                                            File file = new File(this.activity.audioCacheService.getFilePath(fromUri));
                                            isDownloaded = file.exists();
                                        }
                                    }

                                    if (!isDownloaded) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True if any record changed, which onPostExecute uses to decide whether to redraw.
            return stateChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean boolValue = (Boolean)result;

            // A cancelled task skips the redraw even if it changed records.
            if (!this.isCancelled() && boolValue) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt getCurrentPlaylist with the stored modes, run
     * applyPlaylistToService, redraw and re-install the list in the service when matchingPlaylist
     * holds. LOADED also saves it and restarts a paused blinker, and EXPANDED hides the spinner.
     * NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchingPlaylist = true;

                // Only hand the new list to the player if it isn't playing some other playlist
            	if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    matchingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio281978_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    // Update the UI
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back with the stored modes applied.
                    savePlaylist();

                    // matchingPlaylist is true only with a service, so audioService is non-null
                    // here.
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

					updateSeekBar();

                    // If it's playing _this_ playlist and it's paused, show that
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        	if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved copy makes the manager rebuild the list from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingPlaylist = true;

                // Only hand the new list to the player if it isn't playing some other playlist
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    matchingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio281978_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    // Update the UI
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.valdedor.bara.Audio281978.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // A status name that isn't a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdedor.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valdedor.bara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing a list with this activity's
            // source. Other players' state changes never touch these controls.
            // Is it playing _this_ playlist?
            if (isPlayingThisPlaylist()) {
                // Each state sets the buttons, seek bar and blinker; Preparing also takes the new
                // title from the service and Stopped clears a real title. Rows redraw after every
                // state change.
                if ("com.valdedor.bara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.valdedor.bara.extra.STATE");
                    // A missing or unknown STATE extra makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                            	blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                        	updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                            	blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                        	updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clearing only when the title isn't the no_track text keeps that text
                            // in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Paused:
                        	updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valdedor.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    // Progress arrives as an extra; with no extra the bar moves to 0.
                    if (seekBar != null) {
                        // Update seek bar
                        int seekPosition = intent.getIntExtra("com.valdedor.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        // Update time text
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.valdedor.bara.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.valdedor.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This local shadows the field, hence Audio281978.this.statusText below. Empty
                    // text becomes no_track; while stopped, a new text is replaced by an empty
                    // string whenever the field holds a real title.
                    String statusText = intent.getStringExtra("com.valdedor.bara.extra.NOW_PLAYING_TEXT");

                    if (statusText == null || statusText.length() == 0) {
                    	statusText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState =
                    			audioService.getPlaybackState();

                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (Audio281978.this.statusText != null && !Audio281978.this.statusText.equals(getString(R.string.no_track))) {
                                    statusText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(statusText);
                } else if ("com.valdedor.bara.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.valdedor.bara.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
