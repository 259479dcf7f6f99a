/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService tracks download and play state for each track. The playlist is built
 * directly from resource arrays in onCreate, or, when it is expandable, requested from
 * Audio288385_PlaylistManager with LOAD, EXPAND and SAVE intents whose results come back as
 * broadcasts to PlaylistManagerReceiver. onStart binds both services, starts a CacheSyncTask and
 * registers the receivers, and onStop undoes each of these, so the bound and receiver fields must
 * stay paired across those two calls. Context menu items carry the track position as item id and
 * the action as group id. Track details use dialog 3 as a progress dialog while fetching and
 * dialog 2 to show the result, with the text kept in the trackInfo fields so it survives
 * recreation.
 */
package com.valdedor.bara;

import android.Manifest;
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
import android.content.res.AssetManager;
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

public class Audio288385 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuCreator {

    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from ColorUtils.resolveColor only while it is
     * still -1, and the share actions pass it to ColorUtils.resolveColor when they have no track
     * text.
     */
    int themeColor = -1;
    /**
     * Background colour of the music controls, set only when onToolbarSwatchReady receives a
     * background other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and restored in
     * onCreate, and AudioServiceReceiver compares it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and set back to null in onDestroy. A disconnect only
     * clears serviceBound, so every use checks this field for null rather than relying on the
     * flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between onServiceConnected and a disconnect or onStop. bindRequested covers the
     * time between bindService and the connection callback, so the two flags together stop a
     * second bind.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is created on every onStart and cancelled in onStop, because an AsyncTask can be
     * executed only once.
     */
    private CacheSyncTask cleanupTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, and onPrepareDialog applies it after layout. It is reset to 0 whenever new
     * details are shown.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the text of the track info dialog. applyStreamMetadata
     * or the TrackInfoListener in onPrepareDialog fills them, and onPrepareDialog hides each
     * section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. Fetch callbacks compare their item with
     * it, so a result that arrives after the fetch was cancelled or replaced is dropped. It is
     * saved as a Parcelable under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Running detail fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    MetadataTask pendingTask;
    /**
     * URL of the last live stream whose status fetch ended with ERROR_NOT_STATUS_PAGE or
     * ERROR_HTTP. onPrepareDialog shows empty metadata for that URL instead of fetching again, and
     * the value is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that must go through
     * Audio288385_PlaylistManager. It controls the LOAD path in onCreate, reloading in onRestart
     * and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    private boolean cacheBound;
    /**
     * Set before every bindService on audioConnection and cleared in onStop. onStop unbinds when
     * either this or serviceBound is set, because the connection is registered from the moment
     * bindService is called.
     */
    private boolean bindRequested;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu has not been created or the refresh
     * action is removed. The refresh spinner is put on this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it.
     * onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState saves the
     * scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own Playlist instance when both
     * describe the same list, so that the adapter shows the service's current index and state.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    /**
     * The seek bar and the views that follow are looked up lazily. onStop and playTrack set some
     * of them back to null so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no request is waiting. Otherwise it holds 1, 2 or 3 (ringtone, notification or
     * alarm) together with the track index in pendingItemIndex, across the rationale dialog, the
     * system write-settings screen and the storage permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so every later message is shown through
     * the same Toast object.
     */
    private Toast toast = null;
    /**
     * Colour for active controls. applyThemeColors replaces it from the toolbar theme or swatch,
     * and the indicators use it for enabled shuffle or repeat.
     */
    private int highlightColor = 0xdfffffff; // 87% white
    /**
     * Colour for inactive shuffle and repeat indicators. applyThemeColors derives it from
     * highlightColor through the toolbar theme, and it equals highlightColor when no theme
     * resource is found.
     */
    private int dimColor = 0xdfffffff; // 87% white
    /**
     * These five flags gate the ringtone, notification, alarm and share context items and the
     * share toolbar action. They are checked both when a menu is built and when an item is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker will apply to the current time on its next run; it flips after each
     * run.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that constructed the activity. Fetch callbacks post
     * through it to swap dialogs and show toasts on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService. Once connected it reconciles the service's playlist with the
     * activity's and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be the app's LocalBinder, and its serviceRef is
            // dereferenced to reach the service object directly.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is disabled until a service is present, so it is refreshed as soon as
            // one arrives.
            updateSeekBar();
            // A service that is already paused makes the elapsed time blink, the same as a Paused
            // broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service does not have a playlist
                    if (playlist != null) {
                        // The activity has a playlist available, so use it
                        audioService.setPlaylist(playlist);
                        // Start index 0 and shouldPlay false hand the list over without making the
                        // service start playing it.
                        audioService.startIndex = 0;
                        audioService.setShouldPlay(false);
                    }
                } else {
                    // The service already has a playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps one shared Playlist object, so the
                        // list shows the service's current track and state, and later changes
                        // apply to both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setShouldPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Consumes a pending refresh by playing the first track now that a service exists
                // to play it.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes, because the service connection may
            // come after onCreate has drawn them.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it queues the activity's cache data file with
     * the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio288385_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheSession is dropped together with the service.
            cacheSession = null;
        }
    };
    /**
     * Each run toggles the visibility of the current-time view to make it blink. The Paused state
     * and a paused service on connect start it, and the Stopped, Preparing and Playing states stop
     * it and force the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
    /**
     * Copies the service position into the seek bar and elapsed text, then reposts itself every
     * 1000 ms while the service is playing. When playback stops, the chain ends by itself until
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows as "0:00" rather than a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Without a title it uses the URI, or "" when there is
     * none. With a title it appends the artist, album and year that are non-empty, in brackets and
     * separated by commas, then the URI when the item has a link. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". The result is then wrapped in the
     * listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String str;
        if (item == null || item.title == null || item.title.length() <= 0) {
            str = (item != null) && (item.uri != null) && item.uri.length() > 0 ? item.uri : "";
        } else {
            str = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                str += " (";
                if (hasArtist) {
                    str += artist;
                    if (hasAlbum) {
                        str += ", " + album;
                    }
                    if (hasYear) {
                        str += ", " + year;
                    }
                } else if (hasAlbum) {
                    str += album;
                    if (hasYear) {
                        str += ", " + year;
                    }
                } else if (hasYear) {
                    str += year;
                }
                str += ")";
            }
            if (item.hasLink()) {
                if (str.length() > 0) {
                    str += " ";
                }
                str += item.uri;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Second step of setting a track as a ringtone, notification or alarm sound: it makes sure
     * storage can be written, then calls setAudioAs. The request is recorded first, because the
     * dialog and permission callbacks finish it later from pendingRequestCode and
     * pendingItemIndex.
     */
    private void requestSaveTrackPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // With permission already granted, the sound is set at once and the pending request is
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first. OK
            // asks for the permission, and Cancel, another button or dismissal drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                // The dialog runs later, so it reads the request code from the
                                // field rather than from the parameter.
                                ActivityCompat.requestPermissions(Audio288385.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult under the same request code,
                // which maps it back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Code 1 is ringtone, 2 notification and 3 alarm, matching the context menu groups;
            // any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the caller's age limit as
     * MAX_AGE_MILLISECS. The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long skipLoadIfNewerThanAgeInMilliseconds) {
        Intent intent = new Intent(
                "com.valdedor.bara.Audio288385.PlaylistManager.action.LOAD",
                null,
                this,
                Audio288385_PlaylistManager.class);
        intent.putExtra(
                "com.valdedor.bara.PlaylistManager.extra.FILENAME",
                "Audio288385_playlist.json");
        intent.putExtra(
                "com.valdedor.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                skipLoadIfNewerThanAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With real metadata, the title gains the
     * current song on a line of its own after a blank line, for example "Radio", a blank line,
     * then "Song X", and the shoutcast section lists online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked, so only the title, stream stats and description can appear.
     */
    private void applyStreamMetadata(AudioItem item, StreamMetadata metadata) {
        // The check is by reference against StreamMetadata.empty(), which onPrepareDialog passes
        // when the URL is marked bad.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A zero-length song title leaves the item title alone, with no separator lines added.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a live stream lookup. Clearing pendingTask and pendingItem first makes any later
     * callback for this item fail its pendingItem check. The dialog swap is posted so it runs on
     * the handler's thread, and removing dialog 3 makes the next lookup build a fresh progress
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyStreamMetadata(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the highlight colour. SEQUENTIAL and
     * any other mode reset the shuffle icon and tint it with the dim colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the optional message. The service playlist is
     * reshuffled only when its order differs from the activity playlist, so when both are the same
     * object, shuffled just before, it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE in a shared preferences file, which
        // loadShuffleMode reads back. commit writes synchronously before the toast appears.
        final SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity playlist, redraws the indicator,
     * and stores the enum name under REPEAT_MODE, where loadRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Static, taking the activity explicitly, so CacheSyncTask can call it with its own activity
     * reference. It is false when no cache service is bound or the URL is null or empty; otherwise
     * it checks the file at the path the service gives for that URL.
     */
    private static boolean cachedFileExists(Audio288385 audioActivity, String url) {
        return (audioActivity.cacheService != null) &&
               (url != null) &&
               (url.length() > 0) &&
               new File(audioActivity.cacheService.getFilePath(url)).exists();
    }

    /**
     * A null URL yields false, so such an item gets empty metadata instead of a fetch. Any other
     * URL is fetched unless it equals the last one that failed.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First step for sound settings when the app cannot write system settings. After OK it opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * then continues to requestSaveTrackPermission. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int button) {
                switch (button) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valdedor.bara"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's
     * playlist no longer matches the activity's old one and is not the same list as the new one,
     * it gives up and the service keeps its own list. Otherwise the new list's current index is
     * taken from the service's index, or, when that is -1 or points at another item than the one
     * the service is on, found by item and then by URI. Example: the service is on URI U, which is
     * entry 4 of the new list, so index 4 becomes current.
     */
    private static void attachPlaylist(Audio288385 audioActivity, Playlist playlist) {
        if ((audioActivity.audioService != null) && (playlist != null)) {
            Playlist audioServicePlaylist = audioActivity.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.normalize();
                if (!audioServicePlaylist.matches(audioActivity.playlist)) {
                    if (!audioServicePlaylist.isSameAs(playlist)) {
                        return; // give up, can't attach playlist
                    }
                    int newIndex;
                    newIndex = audioServicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                            !AudioItem.isSameTrack(
                                    audioServicePlaylist.getItem(newIndex),
                                    audioActivity.audioService.getCurrentItem())) {
                        AudioItem currentItem = audioActivity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including the
                // case where the two lists still match.
                playlist.playbackState = audioActivity.audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist yet, so the new list is set without
            // any index matching.
            audioActivity.audioService.setPlaylist(playlist);
            audioActivity.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 takes the highlight colour from the toolbar theme attribute; any other value is
     * used as it is. dimColor is derived from highlightColor through the same theme and stays
     * equal to it when no theme resource is found. Transport buttons, title and times get the
     * highlight colour; shuffle and repeat get the dim colour until their indicators are redrawn.
     */
    private void applyThemeColors(final int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                highlightColor = ThemeUtils.getColorFromTheme(ThemeUtils.obtainTheme(this, resourceId));
            }
        } else {
            highlightColor = toolbarTextColor;
        }
        dimColor = highlightColor;
        int resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            dimColor = ThemeUtils.getInactiveColorFromTheme(ThemeUtils.obtainTheme(this, resourceId), highlightColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(highlightColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(highlightColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for a ringtone only, that the device has
     * phone service. Each failure shows its own long toast. On success it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAs(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.valdedor.bara.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.valdedor.bara.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.valdedor.bara.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and skips silently if the layout has none.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track through the service. The index is set on the activity playlist first, and the
     * item comes from the adapter; without both an item and a service nothing is sent. The
     * playlist is handed over with shouldPlay false, then a play intent carries TRACK_INDEX.
     * titleView is cleared so updateSeekBar sets the title from the service. If the service is not
     * bound yet, the same intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setShouldPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.valdedor.bara.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and setAudioAs only passes the ringtone, notification and alarm
     * constants.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * statusText is updated even when the view cannot be found, so it can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * builder's playlist, carrying the id and the stored shuffle and repeat modes, is handed over
     * through the static setCurrentPlaylist before the service starts, and the arrays travel as
     * resource ids. The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valdedor.bara.Audio288385.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio288385_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio288385/playlist_767941_633959_288385";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityName = this.getClass().getName();
        Audio288385_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288385_track_files);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288385_track_titles);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288385_track_descriptions);
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288385_track_types);
        intent.putExtra(
                "com.valdedor.bara.PlaylistManager.extra.FILENAME",
                "Audio288385_playlist.json");
        intent.putExtra("com.valdedor.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with the activity as track
     * click listener and context menu creator; later calls swap in the playlist. It then scrolls
     * back to the row saved under listIndex, using the activity's own preferences, which are
     * separate from the shared mode file.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio288385));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // On a pending refresh, start playing from the first track if the
            // service is stopped, or paused on a different playlist.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as its default. valueOf throws for a stored name that is not an
     * enum constant. The fallback to the playlist's mode, the service's mode or OFF is used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as its default. valueOf throws for an unknown name. The
     * playlist, service and SEQUENTIAL fallbacks are used only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, with NO_POSITION stored as 0, so
     * refreshList can scroll back to it. When there is a playlist it also stores its playback
     * state name and current index. Nothing is saved before the layout manager exists. It runs on
     * pause and before a refresh.
     */
    private void savePlaybackState() {
        final int firstVisibleItem;
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = visibleItem != RecyclerView.NO_POSITION ? visibleItem : 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same list as the activity's. The seek bar, the
     * transport buttons and every service broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it is always true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony manager counts as having phone service; PHONE_TYPE_NONE counts as none.
     * Without phone service the ringtone menu item is hidden and setting a ringtone is refused.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh menu item does not exist yet, the request is recorded in progressPending.
     * onCreateOptionsMenu replays it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A ProgressBar as the action view turns the refresh item into a spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /** Starts the track info dialog at its top for the item it is about to show. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Restores the refresh item's normal view and clears progressPending, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again on every call and enabled only while the service is on this
     * activity's playlist. With a track loaded it sets the maximum to the duration, shows position
     * and total time (-1 shows as "0:00"), and starts progressUpdater when playing. The listener
     * seeks only on user drags, and only while the playlist is still the service's; the elapsed
     * text follows the drag in every case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only after titleView has been
                    // cleared, so text set by broadcasts is not overwritten on every call.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTimeText(TimeFormat.format(pos));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
     * intent starts it, with the file name in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.valdedor.bara.Audio288385.PlaylistManager.action.SAVE",
                null,
                this,
                Audio288385_PlaylistManager.class);
        intent.putExtra(
                "com.valdedor.bara.PlaylistManager.extra.FILENAME",
                "Audio288385_playlist.json");
        Audio288385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value it receives; a
     * back press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; otherwise
     * the play button shows. A playing service on another list therefore still offers play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as an adapter reporting no position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void populateTrackMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288385_activity_title);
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
        // Delegates to the static checker shared by all instances, using the "material" style.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestSaveTrackPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio288385.this, audioService.getClass());
                        // PLAYER_TYPE 0 is sent here and when binding in onStart, without
                        // reference to the stored playerType.
                        intent.putExtra("com.valdedor.bara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.valdedor.bara.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The current mode comes from preferences rather than from the playlist, so
                    // the toggle matches what the indicator shows.
                    Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                    switch (currentRepeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        final int position = menuItem.getItemId();
        if (position != -1) {
            result = true;
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (showRingtoneMenu) {
                        // Write-settings comes first. Without it, requestWriteSettingsPermission
                        // sends the user to the system screen, and onActivityResult resumes with
                        // requestSaveTrackPermission.
                        if (canWriteSettings()) {
                            requestSaveTrackPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestSaveTrackPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSaveTrackPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String subject = formatTrackLabel(audioItem);
                                // formatTrackLabel wraps its text in the listening_to string; this
                                // branch runs only when that result is empty.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ColorUtils.resolveColor(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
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
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // for dialog 3 starts the actual fetch.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Group 11 downloads with autoplay and group 12 without. A bound cache service
                    // is called directly; otherwise a DOWNLOAD intent starts the service with the
                    // URI and the autoplay flag. Live streams and items that are not downloadable
                    // are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.valdedor.bara.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valdedor.bara.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.valdedor.bara.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valdedor.bara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // A download is cancelled only through a bound cache service; there is no
                        // intent path.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Group 19 deletes the cached file, directly or through a DELETE
                            // intent when the cache service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.valdedor.bara.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Group 18 resets a track's saved progress to 0 in the cache. When it is the
                    // service's current track it also seeks the service to 0 without starting
                    // playback. The list is redrawn only if something was reset, and nothing
                    // happens without a service.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updated = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setShouldPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUrl(position), 0);
                                }
                                updated = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(position);
                    break;
                }
                case 16: {
                    // Groups 16 and 17 pause or stop only when the position is the current track
                    // of the service's playlist. Groups 14 and 15 both simply play the position.
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 15: {
                    playTrack(position);
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if ((playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288385_activity_title);
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            // If inflation returns null, the stub is hidden so no empty space remains.
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtils.resolveColor(this);
        }
        // Becomes false when a track info fetch was in progress at save time, which forces a fresh
        // playlist load below.
        boolean neverShown = true;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                neverShown = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While the manager is idle, an expandable playlist is loaded from its file with a one-day
        // age limit, or a limit of 0 when restoring a shown or pending info dialog. A plain
        // playlist is built here from the four track arrays and shown at once.
        if (!Audio288385_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio288385_track_types,
                    R.array.Audio288385_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long skipLoadIfNewerThanAgeInMilliseconds = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || (!neverShown)) {
                    skipLoadIfNewerThanAgeInMilliseconds = 0;
                }
                loadPlaylist(skipLoadIfNewerThanAgeInMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio288385/playlist_767941_633959_288385";
                builder = builder.addTracks(
                        this,
                        R.array.Audio288385_track_files,
                        R.array.Audio288385_track_titles,
                        R.array.Audio288385_track_descriptions,
                        R.array.Audio288385_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // When the manager is busy, only a fresh start recomputes expandability; a restored
            // state keeps the saved flags. A running expansion gets the spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288385_track_types, R.array.Audio288385_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio288385_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial colours come from the toolbar theme; onToolbarSwatchReady may later replace them
        // with swatch colours.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String trackTitle = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) &&
                            (serviceTitle.length() > 0) &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasLink()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = formatTrackLabel(audioItem);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ColorUtils.resolveColor(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            default: {
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state on every pause, so refreshList can restore them
        // on return.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the scroll view has laid out
                            // the new text; an earlier call would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                // Live streams fetch stream metadata unless their URL is the one that last failed,
                // in which case the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        MetadataFetchTask getStreamTask = new MetadataFetchTask(new MetadataFetchTask.TrackCallback() {
                            @Override
                            public final void onTrackLoaded(StreamMetadata track) {
                                // The result is shown only if this item is still the one being
                                // fetched.
                                if (audioItem.isSameTrackAs(pendingItem)) {
                                    showTrackInfo(audioItem, track);
                                }
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Codes -1 and -3: the server has no status page, so it is not
                                // asked again.
                                if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_HTTP) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingTask = getStreamTask;
                        getStreamTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Shared by the asset and remote fetches. A late result for another item is
                    // ignored. Otherwise the dialog swap is posted to the handler, and a null
                    // track keeps the item's own title and leaves artist, album and year empty.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfoLoaded(final TrackInfo track) {
                            if (audioItem.isSameTrackAs(pendingItem)) {
                                pendingTask = null;
                                pendingItem = null;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (track != null ? track.title : audioItem.title);
                                        trackInfoAlbum = (track != null ? track.album : "");
                                        trackInfoArtist = (track != null ? track.artist : "");
                                        trackInfoYear = (track != null ? track.year : "");
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the APK assets, with the playlist folder
                    // prefixed when it is set: folder "music" and URI "a.mp3" open "music/a.mp3".
                    // If opening fails, the fetch is abandoned and a toast names the URI.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask getAssetTask = new AssetTrackInfoTask(listener);
                        pendingTask = getAssetTask;
                        try {
                            String filepath = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + "/" + filepath;
                            }
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor descriptor = assetManager.openFd(filepath);
                            getAssetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                String msg = getString(R.string.error_getting_track_info, audioItem.uri);
                                                Toast.makeText(Audio288385.this, msg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                        }
                    } else {
                        // Any other track has its tags read from its URI by a RemoteTrackInfoTask.
                        RemoteTrackInfoTask downloadTask = new RemoteTrackInfoTask(listener);
                        pendingTask = downloadTask;
                        downloadTask.execute(audioItem.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(
                                        Audio288385.this,
                                        R.string.error_no_audio_item_details,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int idToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeToCheck = shuffleMenu.findItem(idToCheck);
                if (shuffleModeToCheck != null) {
                    shuffleModeToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int idToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatModeToCheck = repeatMenu.findItem(idToCheck);
                if (repeatModeToCheck != null) {
                    repeatModeToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus currentStatus = Audio288385_PlaylistManager.getStoredStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.valdedor.bara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valdedor.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The task's activity field must be set before execute, because doInBackground reads every
        // field through it.
        cleanupTask = new CacheSyncTask();
        cleanupTask.activity = this;
        cleanupTask.execute();
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.valdedor.bara.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.valdedor.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valdedor.bara.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valdedor.bara.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valdedor.bara.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.valdedor.bara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valdedor.bara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, playlistFilter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio288385_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
        // A bind that was requested but never connected still registered the connection, so it is
        // unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist item's cache entry with the disk and with the service, off the main
     * thread. It returns true when any entry changed, and onPostExecute then redraws the list. The
     * loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio288385 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean updated = false;
            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {
                boolean keepDownloads = CachePrefs.isKeepDownloads();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem serviceItem = null;
                    // The service's current item counts only when the service plays this same
                    // list; otherwise every track is compared against AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        final int index = i;
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String currentURL = item.uri;
                            boolean isSameTrack = item.isSameTrackAs(serviceItem);
                            if (activity.cacheService.contains(currentURL)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(currentURL);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry loses its downloaded mark when downloads
                                    // are not kept or its file is gone. Example: keepDownloads
                                    // true and the file still present leaves the entry unchanged.
                                    if (!keepDownloads || !cachedFileExists(activity, currentURL)) {
                                        activity.cacheService.setDownloaded(currentURL, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Entries marked PLAYING or STREAMING that are not the service's
                                // current track are reset to STOPPED. With auto download on, a
                                // QUEUED entry for a downloadable, non-live item starts
                                // downloading, and that alone does not count as an update.
                                if (!autoDownloadEnabled) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!isCurrentPlaylist || !isSameTrack) {
                                            activity.cacheService.setStatus(currentURL, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() &&
                                                !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!isCurrentPlaylist || !isSameTrack) {
                                            activity.cacheService.setStatus(currentURL, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused. A stopped service
                            // leaves it unchanged.
                            if (isCurrentPlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(currentURL, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(currentURL, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(currentURL, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are checked.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        final int index = i;
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String currentURL = item.uri;
                            if (activity.cacheService.contains(currentURL)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(currentURL);
                                if (cacheItem.downloaded) {
                                    if (!keepDownloads ||
                                            !cachedFileExists(activity, currentURL)) {
                                        activity.cacheService.setDownloaded(currentURL, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if ((!isCancelled()) && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the service's broadcasts only while it plays this activity's playlist.
         * STATE_CHANGED resets or refreshes the seek bar, buttons, blinking and title for each
         * state, then redraws the list so row states follow. POSITION_CHANGED moves the seek bar.
         * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.valdedor.bara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.valdedor.bara.extra.STATE");
                    // valueOf needs the state extra to hold an exact PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title, unless the title already shows
                            // no_track.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateSeekBar reads the new duration and restarts the progress loop,
                            // which ends by itself when playback stops.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valdedor.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.valdedor.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.valdedor.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.valdedor.bara.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. When the player is stopped and the title is not
                    // already no_track, the new text is blanked so a stopped player shows no track
                    // name.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if ((state == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.valdedor.bara.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valdedor.bara.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.valdedor.bara.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's playlist with the stored repeat and shuffle
         * modes, attach it to the service and redraw the list and indicators. Only LOADED then
         * saves it and refreshes the seek bar and pause blinking; only EXPANDED stops the spinner.
         * NOT_LOADED falls back to expanding. An ERROR with status ERROR_EXPANDING stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            boolean setAndPlayPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            String action = intent.getAction();
            if ("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the comparison is with the old
                // list: the service gets the new list only if it had none or was on this
                // activity's list.
                setAndPlayPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                currentPlaylist = Audio288385_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(Audio288385.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saving right after loading writes the list back with the modes just applied.
                    savePlaylist();
                    if (setAndPlayPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                setAndPlayPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                currentPlaylist = Audio288385_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(Audio288385.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (setAndPlayPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expansion result.
                stopRefreshAnimation();
            } else if ("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf needs the status extra to hold an exact PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valdedor.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valdedor.bara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
