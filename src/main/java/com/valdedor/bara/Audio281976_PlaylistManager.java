package com.valdedor.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist in the background and reports the results through broadcasts.
 */
public class Audio281976_PlaylistManager extends IntentService
{
	/**
	 * Current status of loading, expanding or saving the playlist.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so that onDestroy and a cancel in onStartCommand can reach the loader or
	 * saver that is running on the worker thread.
	 */
	volatile private Playlist.PlaylistFile playlistFile;

	/**
	 * Kept in a field for the same reason, so a running expansion can be cancelled from outside
	 * the worker thread.
	 */
	volatile private Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set when a cancel request arrives.
	 */
	volatile private boolean cancelled;

	/**
	 * Keeps a reference to the loaded Playlist, accessible by getCurrentPlaylist()
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor.
	 */
	public Audio281976_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio281976_PlaylistManager");
	}

	/**
	 * Set the "current playlist" so other callers can retrieve it.
	 * 
	 * @param playlist
	 *            Playlist object
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Get the "current playlist", if any.
	 * 
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * Read the status saved in SharedPreferences.
	 * 
	 * @param contextWrapper
	 *            The ContextWrapper object (e.g. a service or activity), so we have a Context in which to retrieve the
	 *            SharedPreferences object.
	 * @return A current value of the PlaylistStatus enum
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in setStatus. The stored value must be a
		// PlaylistStatus name, because valueOf throws on anything else.
		final SharedPreferences playlistPreferences = contextWrapper.getSharedPreferences("com.valdedor.bara.Audio281976.PlaylistManager", MODE_PRIVATE);

		if ((playlistPreferences != null) && playlistPreferences.contains("STATUS"))
			return (PlaylistStatus.valueOf(playlistPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())));

		return (status);
	}

	/**
	 * @param contextWrapper
	 *            The ContextWrapper object (e.g. a service or activity), so we have a Context in which to retrieve the status
	 *            using getStatus()
	 * @return True if the PlaylistStatus is EXPANDING, otherwise false.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param contextWrapper
	 *            The ContextWrapper object (e.g. a service or activity), so we have a Context in which to retrieve the status
	 *            using getStatus()
	 * @return True if the PlaylistStatus is either EXPANDING or LOADING, otherwise false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param contextWrapper
	 *            The ContextWrapper object (e.g. a service or activity), so we have a Context in which to retrieve the status
	 *            using getStatus()
	 * @return True if the PlaylistStatus is either EXPANDING or SAVING, otherwise false.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A file being saved is left to finish; only a load that is running or pending is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Save the status of this task to SharedPreferences so other callers can find out the current status
	 * of the playlist loader/expander.
	 * 
	 * @param newStatus
	 *            The new PlaylistStatus value to save.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads status from it.
		status = newStatus;

		final SharedPreferences playlistPreferences = getSharedPreferences("com.valdedor.bara.Audio281976.PlaylistManager", MODE_PRIVATE);

		if (playlistPreferences != null)
		{
			final SharedPreferences.Editor editor = playlistPreferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Load the Playlist object from the given file.
	 * 
	 * @param filename
	 *            The filename to be loaded
	 * @param maxAgeMillis
	 *            The maximum age, in milliseconds, of this file in order to be considered valid. Use 0 if file age does not
	 *            matter.
	 * @return The Playlist object created from the file, or null if none could be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		// Each load replaces playlistFile so that a cancel reaches the current read.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the read, so the file age is measured from the start of
				// loading.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled or failed read leaves playlist null; only a failed one changes the
				// status here, to ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					final long fileAge = now - playlistFile.timestamp;

					// A maxAgeMillis of 0 or less accepts any age. A negative age (modified time
					// in the future) counts as stale. With the one-day default, a file 2 hours old
					// is FRESH.
					if (maxAgeMillis <= 0L || (fileAge >= 0 && fileAge <= maxAgeMillis))
					{
						playlist = playlistFile.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Save the Playlist object into the given file.
	 * 
	 * @param playlist
	 *            The Playlist object to be saved
	 * @param filename
	 *            The filename into which to save the Playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);

				// Returning here skips the error broadcast that follows.
				return;
			}
			catch (final IOException ioex)
			{
				ioex.printStackTrace();
			}
		}

		// Couldn't save anything, so broadcast an error status
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Send a broadcast containing the current status of this object. Intended to be used when an error occurs, e.g. the
	 * playlist could not be loaded, expanded, or saved.
	 * 
	 * @param filename
	 *            If an error saving or loading, the filename in question
	 * @param playlistId
	 *            If an error expanding the playlist, the "id" with which it was marked
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so setStatus must run before this.
		broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent == null)
			return;

		final String action = workIntent.getAction();

		// Start loading the playlist file
		if ("com.valdedor.bara.Audio281976.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = workIntent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours.
			final long maxAgeMillis = workIntent.getLongExtra("com.valdedor.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if ((filename != null) && !"".equals(filename))
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the null check, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist == null)
				{
					// Couldn't load the playlist, so broadcast an error status
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed, for example NOT_FOUND, STALE
					// or ERROR_LOADING.
					broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					return;
				}

				if (playlist != null)
				{
					// Playlist loaded from file, so broadcast a successful load
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist is stored before the broadcast so that receivers can fetch it
					// with getCurrentPlaylist().
					setCurrentPlaylist(playlist);

					broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}

				return;
			}

			// Couldn't load anything, so broadcast an error status
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);

			return;
		}

		// Expand the current playlist with the tracks listed in the given resource arrays
		if ("com.valdedor.bara.Audio281976.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion builds on a playlist from an earlier load or expansion; without one it
			// fails at once.
			final Playlist currentPlaylist = Audio281976_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist == null)
			{
				// Nothing to expand, so broadcast an error status
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			Playlist playlist = null;
			final String playlistId = currentPlaylist.id;
			final int filesArrayId = workIntent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayId = workIntent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayId = workIntent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayId = workIntent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String filename = workIntent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.valdedor.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else
			{
				final Resources resources = getResources();

				if (resources != null)
				{
					playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

					if (playlistExpander != null)
					{
						final String[] filesArray = resources.getStringArray(filesArrayId);
						final String[] titlesArray = resources.getStringArray(titlesArrayId);
						final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
						final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
						// The expanded playlist takes its four template fields from the current
						// playlist.
						playlistExpander.audioPath = currentPlaylist.audioPath;
						playlistExpander.thumbsPath = currentPlaylist.thumbsPath;
						playlistExpander.category = currentPlaylist.category;
						playlistExpander.titleFormat = currentPlaylist.titleFormat;
						playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}

			// A cancelled expander skips both branches below and ends on the CANCELLED_EXPANDING
			// path.
			if (playlistExpander == null || !playlistExpander.isCancelled())
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null)
					{
						// Playlist expanded, so broadcast it
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one before receivers are
						// told.
						setCurrentPlaylist(playlist);

						broadcastIntent.putExtra("com.valdedor.bara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}

					// Saving happens only after the EXPANDED broadcast and uses the new playlist.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);

					return;
				}
				else
				{
					// Couldn't expand, so broadcast an error status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

			// Cancelled
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);

			return;
		}

		// Save the current playlist
		if ("com.valdedor.bara.Audio281976.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// This saves the static current playlist, whichever action last set it.
			savePlaylist(currentPlaylist, workIntent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME"));

			return;
		}

		// CANCEL intents still reach this queue through onStartCommand but do nothing here.
		if ("com.valdedor.bara.Audio281976.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(final Intent workIntent, final int flags, final int startId)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();

			// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
			// waiting behind the work in progress.
			if ("com.valdedor.bara.Audio281976.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return (super.onStartCommand(workIntent, flags, startId));
	}
}
