/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from resource string arrays, or saves it, depending on the incoming intent's
 * action. A successful load or expansion becomes the static current playlist, which callers read
 * through the static accessors. Each step's status is kept in a volatile field and also written to
 * private shared preferences, so other components can query it through the static helpers even
 * after the service stops. Outcomes go out as broadcasts carrying filename, playlist id or status
 * extras. A cancel request is acted on in onStartCommand on the main thread, which lets it reach
 * work already running in onHandleIntent.
 */
package com.valdedor.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288385_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers through the static accessors; it is
     * replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * the worker thread uses it; it holds the loader from the latest load or save.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Builder for the latest expansion, kept here so a cancel request on the main thread can reach
     * it during the build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, by a cancel request in onStartCommand; onHandleIntent checks it after
     * a load and before an expansion build.
     */
    private volatile boolean cancelled;
    /**
     * The last value passed to setStatus; onDestroy and both error and not-loaded broadcasts read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio288385_PlaylistManager() {
        super("Audio288385_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Reads the value that setStatus persists and returns UNKNOWN when nothing has been stored
     * yet; the stored string is an enum name, as setStatus writes it.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref;

        sharedPref = context.getSharedPreferences(
                "com.valdedor.bara.Audio288385.PlaylistManager", MODE_PRIVATE);

        if ((sharedPref != null) &&
                (sharedPref.contains("STATUS"))) {
            retVal = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                                                                PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio288385_PlaylistManager.getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other two helpers, this asks the persisted status rather than the field, so it
     * reflects the last status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio288385_PlaylistManager.getStoredStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio288385_PlaylistManager.getStoredStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, fileLoader holds the save writer, so it is left alone; otherwise a load
        // that is running or pending is cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) &&
            (fileLoader != null) &&
            (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isRunning() ||
             expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // For LOAD, the filename is required, and the maximum age defaults to one day when the
            // extra is absent.
            if ("com.valdedor.bara.Audio288385.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.valdedor.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loading; broadcastError simply
                // omits the filename extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);
                }
                else {
                    Playlist thePlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (cancelled ||
                        ((fileLoader != null) && fileLoader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                       null);
                    }
                    else if (thePlaylist != null) {
                        if (thePlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is published as the current playlist before the
                            // broadcast goes out, so receivers can fetch it at once.
                            Audio288385_PlaylistManager.setCurrentPlaylist(thePlaylist);
                            loadedIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME",
                                                  filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // With no playlist and no cancellation, the status extra carries whatever
                        // loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING, so
                        // receivers can tell why.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.STATUS",
                                                 status.name());
                        notLoadedIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME",
                                                 filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.valdedor.bara.Audio288385.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND uses the current playlist as its template; the four resource ids default
                // to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist thePlaylist = null;
                Playlist template = Audio288385_PlaylistManager.getCurrentPlaylist();
                if (template != null) {
                    String templateId = template.id;
                    int filesResId = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.FILES_RES_ID",
                                                         0);
                    int titlesResId = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.TITLES_RES_ID",
                                                          0);
                    int descriptionsResId = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                         0);
                    int trackTypesResId = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                              0);
                    String newPlaylistFile = intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME");
                    // Saving after expansion happens only when the flag extra is true and the
                    // filename is not the empty string.
                    boolean saveResult = !"".equals(newPlaylistFile) &&
                                         intent.getBooleanExtra("com.valdedor.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                false);

                    // A cancel that arrived before the build returns early and reports the
                    // template id, without creating a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       template.id);
                        return;
                    }
                    else if (template != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the template's id and name, and the lines
                            // below copy its paths, category and title format, so the expanded
                            // playlist keeps the template's identity and only gains the tracks
                            // read from the four arrays.
                            expander = new Playlist.PlaylistBuilder(template.id,
                                                                    template.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.audioPath = template.audioPath;
                                builder.thumbsPath = template.thumbsPath;
                                builder.category = template.category;
                                builder.titleFormat = template.titleFormat;
                                thePlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that landed during the build takes precedence over any playlist it
                    // produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       templateId);
                    }
                    else if (thePlaylist != null) {
                        // EXPANDED is set and broadcast before the optional save, which then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (thePlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio288385_PlaylistManager.setCurrentPlaylist(thePlaylist);
                            expandedIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.PLAYLIST_ID",
                                                    thePlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveResult) {
                            savePlaylist(thePlaylist,
                                         newPlaylistFile);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                       templateId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
            }
            else if ("com.valdedor.bara.Audio288385.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current static playlist; savePlaylist reports an error if either
                // it or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio288385_PlaylistManager.getCurrentPlaylist(),
                             intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.valdedor.bara.Audio288385.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing required
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents reach onHandleIntent one at a time, so a CANCEL queued there would wait
            // behind the very work it is meant to stop; handling it here, on the main thread,
            // reaches the running job instead.
            if ("com.valdedor.bara.Audio288385.PlaylistManager.action.CANCEL".equals(action)) {
                // Received a request to cancel playlist load or expansion.
                // Set the cancelled flag, cancel loading or expanding the playlist if applicable,
                // and stop the service
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass call still queues the intent, so CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough; in every other case it returns null with a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                fileLoader.load(this,
                                filename);
                if (!fileLoader.isCancelled() &&
                    !fileLoader.isFailed()) {
                    // For example, with maxAge 86,400,000 (one day) and a file timestamp
                    // 90,000,000 ms before now, the age exceeds maxAge and the result is STALE
                    // with null. A timestamp in the future gives a negative age, which also counts
                    // as stale, and a maxAge of 0 or less turns the check off.
                    long age = now - fileLoader.timestamp;
                    if ((maxAge > 0) &&
                        ((age < 0) ||
                        (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // On a cancelled load the playlist stays null and the status keeps
                        // whatever was last set; a failed one is ERROR_LOADING.
                        playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING, then writes through
     * a new PlaylistFile that wraps the playlist.
     */
    private void savePlaylist(Playlist thePlaylist,
                              String filename) {
        if ((thePlaylist == null) ||
            (filename == null) ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile replaces fileLoader, which is why onDestroy and the status
            // check leave fileLoader alone while saving.
            fileLoader = new Playlist.PlaylistFile(thePlaylist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this,
                                    filename);
                    // SAVED is set only after save returns without throwing, and the broadcast
                    // carries the filename that was written.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME",
                                         filename);
                    sendBroadcast(savedIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,
                                   null);
                }
            }
        }
    }

    /**
     * Updates the field and persists the status with commit, which writes synchronously, so
     * getStoredStatus called from elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus thisStatus) {
        status = thisStatus;

        SharedPreferences sharedPref;
        SharedPreferences.Editor sharedPrefEditor;

        sharedPref = this.getSharedPreferences(
                "com.valdedor.bara.Audio288385.PlaylistManager", MODE_PRIVATE);

        if (sharedPref != null) {
            sharedPrefEditor = sharedPref.edit();

            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("STATUS",
                                           status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so every caller sets the failure status first and
     * then calls this; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.valdedor.bara.Audio288385.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.STATUS",
                             status.name());
        if (filename != null) {
            errorIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME",
                                 filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.PLAYLIST_ID",
                                 playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
