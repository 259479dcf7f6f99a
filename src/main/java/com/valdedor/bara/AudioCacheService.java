/*
 * Keeps an in-memory map of audio cache entries keyed by source URI and runs their lifecycle
 * through three other services: FileDownloader fetches files, and AudioCacheSaver and
 * AudioCacheLoader persist and restore the map. Each of those is started with an Intent and
 * answers with a broadcast. Three inner receivers, registered in onCreate and unregistered in
 * onDestroy, turn those broadcasts into state changes on the map and into this service's own
 * BROADCAST_* intents. Every status change the map reports is rebroadcast and also forwarded to an
 * optional bound listener. Switching cache files goes through queueFile, which saves the current
 * file and loads the next one only after the save's result broadcast arrives.
 */
package com.valdedor.bara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the cache contract itself, so a client bound through onBind can query and update
 * entries directly. Every contract call is forwarded to the current map.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
	/**
	 * Actions handled by onStartCommand; START and SET_ITEM are accepted but do no work.
	 */
	public static final String ACTION_START = "com.valdedor.bara.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.valdedor.bara.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.valdedor.bara.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.valdedor.bara.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.valdedor.bara.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.valdedor.bara.AudioCache.action.DELETE";

	/**
	 * Actions of the broadcasts this service sends; the helpers at the end of the class add
	 * CATEGORY_DEFAULT to each one.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.valdedor.bara.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.valdedor.bara.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.valdedor.bara.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_STATUS_CHANGE = "com.valdedor.bara.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.valdedor.bara.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.valdedor.bara.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.valdedor.bara.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.valdedor.bara.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.valdedor.bara.AudioCache.broadcast.SAVED";

	/**
	 * The receivers also read these keys from FileDownloader, AudioCacheLoader and AudioCacheSaver
	 * broadcasts, so the keys are shared with those services.
	 */
	public static final String EXTRA_FROM_URI = "com.valdedor.bara.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.valdedor.bara.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.valdedor.bara.extra.AUTOPLAY";

	public static final String EXTRA_OVERWRITE = "com.valdedor.bara.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.valdedor.bara.extra.STATUS";
	public static final String EXTRA_FILE = "com.valdedor.bara.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.valdedor.bara.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILENAME = "com.valdedor.bara.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.valdedor.bara.extra.AUDIO_CACHE";

	/**
	 * Names the file whose contents are in cache. It stays empty until the first LOADED broadcast,
	 * and while it is empty queueFile loads directly instead of saving first.
	 */
	private String loadedFilename = "";
	/**
	 * Holds the file to load once the outstanding save finishes; loadCache clears it when it
	 * starts that load.
	 */
	private String pendingFilename = "";
	private boolean loading;
	/**
	 * loadingFilename and savingFilename act as guards: a request for the name already in flight
	 * is ignored, and only result broadcasts carrying that exact name are accepted.
	 */
	private String loadingFilename;
	private boolean saving;
	private String savingFilename;
	/**
	 * The loader receiver replaces this map wholesale, and onDestroy sets it to null, which is why
	 * every delegating method below checks for null first.
	 */
	private AudioCacheContract cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private AudioCacheListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * When cache is null, the delegating setters below drop the write and the getters return NONE,
	 * an empty string or CacheItem.empty().
	 */
	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public final boolean contains(String key) {
		return cache != null && cache.contains(key);
	}

	@Override
	public final boolean isDownloaded(String key) {
		return cache != null && cache.isDownloaded(key);
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(key, downloaded);
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	@Override
	public final void setItemStatusWithProgress(String key, int progress,
										  CacheItem.CacheState status) {
		if (cache != null)
			cache.setItemStatusWithProgress(key, progress, status);
	}

	@Override
	public final CacheItem.CacheState getStatus(String key) {
		if (cache != null)
			return cache.getStatus(key);
		else
			return CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null)
			return cache.getFilePath(key);
		else
			return "";
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null)
			return cache.getCacheDirectory();
		else
			return "";
	}

	@Override
	public final String createFilePath(String key) {
		if (cache != null)
			return cache.createFilePath(key);
		else
			return "";
	}

	@Override
	public final String getSourceUrl(String key) {
		if (cache != null)
			return cache.getSourceUrl(key);
		else
			return "";
	}

	@Override
	public final void setPath(String key, String path) {
		if (cache != null)
			cache.setPath(key, path);
	}

	@Override
	public final CacheItem getItem(String key) {
		if (cache != null)
			return cache.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		this.statusListener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again after all
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		// Starts a fresh map when the shared EMPTY instance is held, so the listener below is not
		// attached to that shared object.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// Each status change on the map is sent out twice: once as a STATUS_CHANGE broadcast and
		// once to the bound client's listener, if one is set.
		cache.setListener(new AudioCacheListener() {
			@Override
			public final void onStatusChanged(String uri, CacheItem.CacheState status) {
				broadcastStatusChange(uri, status);
				if (statusListener != null)
					statusListener.onStatusChanged(uri, status);
			}
		});
		// The null checks keep a receiver from being registered twice if onCreate runs again on
		// this instance.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valdedor.bara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valdedor.bara.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valdedor.bara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valdedor.bara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valdedor.bara.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valdedor.bara.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valdedor.bara.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, filter);
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valdedor.bara.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valdedor.bara.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valdedor.bara.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, filter);
			loading = false;
			loadingFilename = "";
		}
	}

	/**
	 * From API 33 (TIRAMISU) on, the receivers are registered with RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps do not reach them; older versions use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Maps downloader broadcasts onto cache states. URIs the current map does not contain are
	 * ignored, for example a download that was started before another cache file was loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valdedor.bara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					broadcastDownloading(uri, path);
				}
			}
			if ("com.valdedor.bara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// The downloaded flag is set before the status, so a listener that reacts to
					// DOWNLOADED already sees isDownloaded return true.
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(uri, path, autoplay);
				}
			} else if ("com.valdedor.bara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.contains(uri))
					cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
			} else if ("com.valdedor.bara.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, CacheItem.CacheState.ERROR);
					// Forwards the downloader's message when one is present; otherwise it sends
					// the error broadcast with an empty payload.
					String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (msg != null && msg.length() > 0)
						broadcastError(msg);
					else
						broadcastError();
				}
			}
		}
	}

	/**
	 * Unregisters the receivers first, then saves the current file, then detaches the listener.
	 * Resetting savingFilename just before this means an outstanding save of the same name cannot
	 * block the final save.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		saveCache(loadedFilename);
		if (cache != null)
			cache.setListener(null);
		// From here on, the delegating methods return their defaults, and later calls to download,
		// load or save do nothing.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// Every action returns START_NOT_STICKY, so the system does not restart the service to
		// redeliver after killing it.
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// no work for this action
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to the default cache file, and LOAD_CACHE uses
			// the same fallback.
			if (filename == null || filename.length() == 0)
				filename = "com.valdedor.bara_cache.dat";
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = "com.valdedor.bara_cache.dat";
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// no work for this action
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// Both flags default to false, so a plain DOWNLOAD intent reuses a file that is
			// already on disk and does not autoplay.
			download(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		} else if (action.equals(ACTION_DELETE)) {
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}

		return START_NOT_STICKY;
	}

	// Switches to another cache file; the current one is saved first and the new one loaded afterwards
	public final void queueFile(String filename) {
		// Three cases. With nothing loaded, the file is loaded at once. With "a" loaded, queueing
		// "b" sets pending to "b" and saves "a", and the saver receiver then loads "b". Queueing
		// "a" again clears any pending switch. An empty name is ignored.
		if (filename.length() > 0) {
			if (loadedFilename == null || loadedFilename.length() == 0)
				loadCache(filename);
			else {
				if (!filename.equals(loadedFilename)) {
					pendingFilename = filename;
					saveCache(loadedFilename);
				} else
					pendingFilename = "";
			}
		}
	}

	private void saveCache(String filename) {
		// A save of the same name that is still outstanding blocks this call, but a different name
		// goes ahead and replaces savingFilename, so only the newest save's reply is matched.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the current map to be an AudioCacheMap, because that is the type
			// sent to the saver as a parcelable extra.
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFilename = filename;
			startService(intent);
		}
	}

	/**
	 * Returns true when the file is already cached or a download was started. Returns false for a
	 * null or empty URI, a cleared map, or storage that is not writable.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			// The shortcut applies only without overwrite, for an entry flagged as downloaded
			// whose file still exists. If the file has vanished, execution falls through and the
			// download starts again.
			if (!overwrite && cache.isDownloaded(uri)) {
				String path = cache.getFilePath(uri);
				if (new File(path).exists()) {
					cache.setStatus(uri, CacheItem.CacheState.READY);
					broadcastDownloading(uri, path, true, autoplay);
					return true;
				}
			}
			if (CachePrefs.isStorageWritable()) {
				// Status goes to QUEUED here and stays there until the downloader's DOWNLOADING
				// broadcast moves it on.
				cache.setStatus(uri, CacheItem.CacheState.QUEUED);
				File dir = new File(cache.getCacheDirectory());
				dir.mkdirs();
				// A new path is generated and stored on the entry; TO_PATH is then read back from
				// the map, so the downloader writes exactly where the entry points.
				String path = cache.createFilePath(uri);
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
				intent.putExtra("com.valdedor.bara.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.valdedor.bara.extra.UNACCEPTABLE_MIME_TYPES", list);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends CANCEL only for an entry that is DOWNLOADING. The CANCELLED state arrives later
	 * through FileDownloaderReceiver when the downloader reports back.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(uri);
			if (status == CacheItem.CacheState.QUEUED) {
				// queued downloads are left alone
			} else if (status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.valdedor.bara.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once a downloaded entry is handled, before the asynchronous delete has
	 * finished; the outcome arrives as a DELETED or ERROR broadcast. Returns false when storage is
	 * not writable or the entry is not downloaded.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			if (!CachePrefs.isStorageWritable()) {
				return false;
			} else if (cache.isDownloaded(uri)) {
				final String path = cache.getFilePath(uri);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						// The callback checks cache again because the service may be destroyed,
						// and cache set to null, before the task completes.
						DeleteFileTask task = new DeleteFileTask(new DeleteFileCallback() {
							@Override
							public final void onResult(boolean result) {
								if (result) {
									if (cache != null) {
										cache.setDownloaded(uri, false);
										cache.setStatus(uri, CacheItem.CacheState.READY);
									}
									broadcastDeleted(uri, path);
								} else {
									String msg = getString(R.string.unable_to_delete_file, path);
									broadcastError(uri, msg);
								}
							}
						});
						task.execute(path);
					} else {
						// When the file is already gone, the flags are reset at once and no
						// DELETED broadcast is sent; only the status change goes out.
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same in-flight guard as saveCache; the result arrives at AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * Only broadcasts for loadingFilename count, so a late reply for a load superseded by a newer
	 * loadCache call is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valdedor.bara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// Replaces the whole map with the parcelled one from the broadcast. The
					// listener is therefore set again just below, because the one from onCreate
					// belongs to the replaced object.
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (filename.equals(pendingFilename))
						pendingFilename = "";
					cache.setListener(new AudioCacheListener() {
						@Override
						public final void onStatusChanged(String uri, CacheItem.CacheState status) {
							broadcastStatusChange(uri, status);
							if (statusListener != null)
								statusListener.onStatusChanged(uri, status);
						}
					});
					broadcastLoaded(filename);
					// The guard is cleared only after LOADED is broadcast.
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.valdedor.bara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.valdedor.bara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Every outcome (saved, cancelled or error) clears the save guard and then starts any pending
	 * load, so a switch requested through queueFile completes even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valdedor.bara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastSaved(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.valdedor.bara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.valdedor.bara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each helper below builds an implicit intent with its action and CATEGORY_DEFAULT and sends
	 * it with sendBroadcast.
	 */
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	/**
	 * alreadyInCache picks the action: true gives ALREADY_IN_CACHE, used by download's cached
	 * shortcut, and false gives DOWNLOADING.
	 */
	void broadcastDownloading(String uri, String path, boolean alreadyInCache, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(alreadyInCache ?
				BROADCAST_ALREADY_IN_CACHE :
				BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum's name, for example "DOWNLOADING", so receivers get a
		// string rather than the enum.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}

	void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	/**
	 * This form puts the message in ERROR_MESSAGE and the URI in FILE; the delete callback uses
	 * it.
	 */
	void broadcastError(String uri, String msg) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}

	// The downloader's error message is sent in the FILE extra
	void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, message);
		sendBroadcast(intent);
	}

	/**
	 * An empty FILE extra marks errors without detail: loader and saver failures, and downloader
	 * errors that carry no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * Loader and saver cancellations send the same action with only the filename, so a receiver
	 * cannot tell which one was cancelled from this broadcast alone.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
}
