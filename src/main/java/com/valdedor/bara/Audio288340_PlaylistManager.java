/*
 * Loads, expands and saves one shared playlist on a background worker, reporting each outcome as a
 * broadcast. Each intent is queued to one worker thread, where onHandleIntent dispatches on the
 * action string: LOAD reads a file through loadPlaylist, EXPAND builds a new playlist from the
 * current one plus string-array resources, and SAVE writes the current playlist through
 * savePlaylist. Every status change goes through setStatus, which updates the instance field and
 * also stores the name in shared preferences, so the static query methods can read it from any
 * context. CANCEL is acted on in onStartCommand on the main thread, where it flags and cancels
 * whatever the worker is running.
 */
package com.valdedor.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288340_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances; replaced only after a successful load or expand, and read as the
	 * input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the file object of the latest load or save; volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent; nothing shown clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by onDestroy and by the broadcasts; setStatus keeps
	 * the stored copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist()
	{	return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null, and the status records why (a cancelled load leaves it
	 * unchanged). Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms old, the
	 * age exceeds the limit, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{	Playlist playlist = null;
		
		//------------- Try to load and read the playlist -----------------\\
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null)
		{	try
			{	long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled()  &&  !playlistLoader.isFailed())
				{	long ageMillis = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off; a timestamp later
					// than now gives a negative age and counts as STALE.
					if(maxAgeMillis <= 0  ||  (ageMillis >= 0  &&  ageMillis <= maxAgeMillis))
					{	playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else
				if(playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e1)
			{	e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{	PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valdedor.bara.Audio288340.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{	if(prefs.contains("STATUS"))
				savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{	currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING and an
	 * error broadcast; only a successful write sends PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{	if(playlist != null  &&  filename != null  &&  !"".equals(filename))
		{	setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(playlistLoader != null)
			{	try
				{	playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			        
			        Intent broadcast = new Intent();
					broadcast.setAction("com.valdedor.bara.Audio288340.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch(IOException e)
				{	e.printStackTrace();
				}
			} else
				return;
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call on another thread after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{	this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.valdedor.bara.Audio288340.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{	SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{	prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID)
	{	Intent broadcast = new Intent();
		broadcast.setAction("com.valdedor.bara.Audio288340.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field rather than a parameter, so callers call setStatus first and the
		// broadcast carries that status.
		broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);
		if(playlistID != null)
			broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);		
	}
	
	static boolean isExpanding(ContextWrapper context)
	{	return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True during EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context)
	{	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Audio288340_PlaylistManager()
	{	super("Audio288340_PlaylistManager");
	}

	@Override
	public void onCreate()
	{	super.onCreate();
	}

	/**
	 * While the status is SAVING the loader is left alone; otherwise a running or pending loader
	 * is marked cancelled. A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{	if((status != PlaylistStatus.SAVING)  &&  (playlistLoader != null)  &&  (playlistLoader.isRunning()  ||  playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if((playlistExpander != null)  &&  (playlistExpander.isRunning()  ||  playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{	if(intent != null)
		{	String action = intent.getAction();
			//--------------- Action: Load playlist -----------------\\
			if("com.valdedor.bara.Audio288340.PlaylistManager.action.LOAD".equals(action))
			{	setStatus(PlaylistStatus.LOADING);
				//--- Get extras ---\\
				String filename = intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME");
				// The default is 24 * 3600 * 1000 = 86400000 ms, which still fits in an int before
				// widening to long.
				long maxAgeMillisecs = intent.getLongExtra("com.valdedor.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);  // 24 hours
				
				//--- Sanity check ---\\
				if(filename == null  ||  "".equals(filename))
				{	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				//--- Load playlist ---\\
				Playlist newlyLoadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				//--- Finished loading? ---\\
				if(!cancelled  &&  (playlistLoader == null  ||  !playlistLoader.isCancelled())  &&  (playlistExpander == null  ||  !playlistExpander.isCancelled()))
				{	//--- Was loaded successfully? ---\\
					// Reached only when no cancel was seen; a null result then means NOT_FOUND,
					// STALE or ERROR_LOADING, and the status field says which.
					if(newlyLoadedPlaylist != null)
					{	//--- Tell the world about it ---\\
						if(newlyLoadedPlaylist != null)
						{	Intent broadcast = new Intent();
					        broadcast.setAction("com.valdedor.bara.Audio288340.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = newlyLoadedPlaylist;
							broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else  
					{	//--- Else, tell the world that loading failed ---\\
					    Intent broadcast = new Intent();
						broadcast.setAction("com.valdedor.bara.Audio288340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Lets receivers tell apart, for example, a STALE file from a missing one.
						broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else		// or was cancelled
				{	setStatus(PlaylistStatus.CANCELLED_LOADING);
					// A cancel seen through the flag, the loader or the expander all lead here.
					broadcastError(filename, null);
				}
			} else
			
			//--------------- Action: Expand playlist -----------------\\
			if("com.valdedor.bara.Audio288340.PlaylistManager.action.EXPAND".equals(action))
			{	setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				//--- Get extras ---\\
				Playlist playlistToExpand = currentPlaylist;
				// The ID is captured up front so every later failure broadcast can name the
				// playlist.
				String playlistToExpandID = null;
				if(playlistToExpand != null)
					playlistToExpandID = playlistToExpand.id; 
				// Each of the four ids must name a string-array resource; 0 is used when the extra
				// is absent.
				int filesRid = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRid = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRid = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRid = intent.getIntExtra("com.valdedor.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME");
				// Saving needs the flag set and a non-empty filename; a null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean save = !"".equals(filename)  &&  intent.getBooleanExtra("com.valdedor.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
				
				//--- Sanity check ---\\
				if(playlistToExpand == null)
				{	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			
				//--- Expand playlist, unless cancelled ---\\
				Resources res = null;
				// The flag is checked once before building; a cancel that arrives later is seen
				// through playlistExpander.isCancelled().
				if(cancelled)
				{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, playlistToExpand.id);
				    return;
				} else
					res = getResources();
				if(res != null)
				{	playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if(playlistExpander != null)
					{	String[] files = res.getStringArray(filesRid);
						String[] titles = res.getStringArray(titlesRid);
						String[] descriptions = res.getStringArray(descriptionsRid);
						String[] trackTypes = res.getStringArray(trackTypesRid);
						
						// Paths, category and title format are copied from the source so the
						// expanded playlist keeps them.
						playlistExpander.audioPath = playlistToExpand.audioPath;
						playlistExpander.thumbsPath = playlistToExpand.thumbsPath;
						playlistExpander.category = playlistToExpand.category;
						playlistExpander.titleFormat = playlistToExpand.titleFormat;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				
				//--- Expanded successfully? ---\\
				if(playlistExpander != null  &&  playlistExpander.isCancelled())
				{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandID);
				} else
				if(expandedPlaylist != null)
				{	setStatus(PlaylistStatus.EXPANDED);
					
					//--- Tell the world about it ---\\
					if(expandedPlaylist != null)
					{	Intent broadcast = new Intent();
				        broadcast.setAction("com.valdedor.bara.Audio288340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, and the optional
						// save after it moves the status on to SAVING and then to SAVED or
						// ERROR_SAVING.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.valdedor.bara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}

					//save expanded playlist
					if(save)
						savePlaylist(expandedPlaylist, filename);
				} else
				{	//--- Else, tell the world that expanding failed ---\\
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandID);
				}
			} else
			
			//--------------- Action: Save playlist -----------------\\
			if("com.valdedor.bara.Audio288340.PlaylistManager.action.SAVE".equals(action))
			{	setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME"));
			} else
			
			//--------------- Action: Cancel current action -----------------\\
			if("com.valdedor.bara.Audio288340.PlaylistManager.action.CANCEL".equals(action))
			{	// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start, before the intent reaches the worker queue, so a
	 * CANCEL can interrupt work already in progress; super still queues it, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	if(intent != null)
		{	String action = intent.getAction();
			//--------------- Action: Cancel current action -----------------\\
			if("com.valdedor.bara.Audio288340.PlaylistManager.action.CANCEL".equals(action))
			{	cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
