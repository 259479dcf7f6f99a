/*
 * Runs playlist work off the main thread as an IntentService that handles load, expand, save and
 * cancel requests in the order they arrive. Each step records its progress as a PlaylistStatus in
 * a volatile field and in SharedPreferences, so other components can read it through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. Results go out as broadcasts that carry
 * the filename, the playlist id or the status name. A successful load or expand replaces the
 * static current playlist. A later SAVE writes that playlist, and CANCEL flips flags in
 * onStartCommand that the worker thread checks after each step.
 */
package com.valdedor.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio281978_PlaylistManager extends IntentService {
	
	/**
	 * SharedPreferences file holding only the persisted status, shared by the service instance and
	 * the static status readers.
	 */
	public static final String PREFS_NAME = "com.valdedor.bara.Audio281978.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.valdedor.bara.Audio281978.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.valdedor.bara.Audio281978.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valdedor.bara.Audio281978.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.valdedor.bara.Audio281978.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.valdedor.bara.Audio281978.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valdedor.bara.Audio281978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_FILENAME = "com.valdedor.bara.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valdedor.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.valdedor.bara.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdedor.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valdedor.bara.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdedor.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdedor.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.valdedor.bara.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.valdedor.bara.PlaylistManager.extra.STATUS";

	protected static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the loaded or expanded playlist outlives any one service instance and is what
	 * EXPAND and SAVE start from.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for every later intent this
	 * service instance handles.
	 */
	private volatile boolean cancelled;
	
	public Audio281978_PlaylistManager() {
		super("Audio281978_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. A
	 * cancelled loader leaves the status unchanged; the caller decides what to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null) return null;
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return loadedPlaylist;
			// With the default maximum of 86,400,000 ms, a playlist saved 7,200,000 ms ago gives
			// age 7,200,000 and is FRESH. One saved 90,000,000 ms ago, or stamped in the future
			// (negative age), is STALE.
			final long age = now - playlistLoader.timestamp;
			// A non-positive maximum age accepts a saved playlist of any age
			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)){
				loadedPlaylist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (final FileNotFoundException e){
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status instead of the instance field, so callers outside the service see
	 * it. The stored string always comes from name() in setStatus, which lets valueOf map it back;
	 * with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains(STATUS_KEY)){
    		return PlaylistStatus.valueOf(
    				settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	private void savePlaylist(Playlist thePlaylist, final String filename) {
		if (thePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistFile(thePlaylist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio281978_PlaylistManager.EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first, then commits synchronously, so the status is on disk before any
	 * broadcast that follows reports it.
	 */
	private void setStatus(final PlaylistStatus newStatus){
		status = newStatus;
    	final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null){
    		final SharedPreferences.Editor editor = settings.edit();
    		if (editor != null){
    			editor.putString(STATUS_KEY, newStatus.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * EXTRA_STATUS is the status at the time of the call, so callers set the error status before
	 * broadcasting.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus ps = getStatus(ctx);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus ps = getStatus(ctx);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled when the service goes away, but not while
		// the status is SAVING, so a save is left to finish. A pending or running expander is
		// always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())){
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
		} else {
			return;
		}
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms); a value of zero or less
			// disables the age check in loadPlaylist.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// loadPlaylist returns null on cancellation without changing the status, so
			// cancellation is detected and reported here before the null result is read as a
			// failure.
			if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null){
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells the
				// receiver why no playlist was loaded.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each of the four ids must name a string array resource. The arrays are passed to
			// addTracks together, so each track is built from the entries at the same index.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, because only the empty string is excluded;
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}else if (playlist != null){
				final Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (playlistExpander != null){
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.audioPath = playlist.audioPath;
						playlistExpander.thumbsPath = playlist.thumbsPath;
						playlistExpander.category = playlist.category;
						playlistExpander.titleFormat = playlist.titleFormat;
						result = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build so that a cancel arriving while tracks are being added is
			// reported as cancelled, not as a result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}else if (result != null){
				setStatus(PlaylistStatus.EXPANDED);
				if (result != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast goes
					// out, so receivers that call getCurrentPlaylist get the new list.
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					sendBroadcast(broadcastIntent);
				}
				// Saving happens after the EXPANDED broadcast, so the status moves on from
				// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding){
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever getCurrentPlaylist holds at this point; if nothing has been loaded or
			// expanded yet, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is queued as well, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
