/*
 * Runs an audio player screen: a RecyclerView lists a playlist, while the bound AudioService and
 * AudioCacheService handle playback and downloads. The playlist is built at once from string-array
 * resources. When those resources make it expandable, it is requested from
 * Audio281976_PlaylistManager instead, and that manager's broadcast to PlaylistManagerReceiver
 * installs it, aligns the service and refreshes the adapter. Shuffle and repeat modes live in
 * shared preferences and are copied onto the local and service playlists. onStart binds, registers
 * receivers and starts CacheSyncTask, and onStop undoes these steps, so callbacks null-check the
 * service, playlist and views they use.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.valdedor.bara.Playlist.RepeatMode;
import com.valdedor.bara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements three callbacks: onClick for the transport and indicator buttons wired in onCreate,
 * onTrackSelected for row taps, and populateTrackMenu for row context menus. setupAdapter passes
 * this activity to AudioListAdapter, which reaches the row callbacks through it.
 */
public class Audio281976 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuCreator {

	// Dialog identifiers
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed-dialog mechanism: onCreateDialog builds each dialog once until
	 * removeDialog discards it, and onPrepareDialog runs before every display. For
	 * DIALOG_GETTING_TRACK_INFO the prepare step is what starts the metadata fetch, so showing
	 * that dialog is how track info gets requested.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request code for the write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Maximum age of a cached playlist (one day)
	private static final long PLAYLIST_VALIDITY_MILLISECS = 86400000L;

	// Context menu groups
	private static final int GROUP_CONTEXT_RINGTONE = 1;
	/**
	 * Each context-menu entry carries one of these as its group id, which onContextItemSelected
	 * switches on, while its item id carries the track position. The ringtone, notification and
	 * alarm groups share their values, 1 to 3, with the permission type codes that
	 * onContextItemSelected passes on.
	 */
	private static final int GROUP_CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int GROUP_CONTEXT_ALARM_SOUND = 3;
	private static final int GROUP_CONTEXT_SHARE = 4;
	private static final int GROUP_CONTEXT_TRACK_INFO = 6;
	private static final int GROUP_CONTEXT_CACHE_LOAD_AND_PLAY_LABEL = 11;
	private static final int GROUP_CONTEXT_ADD_TO_QUEUE = 12;
	private static final int GROUP_CONTEXT_CACHE_CANCEL = 13;
	private static final int GROUP_CONTEXT_PLAY = 14;
	private static final int GROUP_CONTEXT_PLAYBACK_PLAY_LABEL = 15;
	private static final int GROUP_CONTEXT_PLAYBACK_PAUSE = 16;
	private static final int GROUP_CONTEXT_PLAYBACK_STOP = 17;
	private static final int GROUP_CONTEXT_PLAYBACK_RESET = 18;
	private static final int GROUP_CONTEXT_CACHE_DELETE = 19;

	private static boolean initialized = true;

	// Parent handling
	private static ParentChecker parentHelper = new ParentChecker();

	// Member variables for services
	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, before any connection arrives, so
	 * onStart does not bind twice while waiting. serviceBound turns true only in
	 * onServiceConnected. onStop unbinds when either flag is set, because a pending bind has
	 * already registered the connection.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Runs once binding to AudioService completes. It stores the service, restarts the seek bar
	 * loop and the paused blink, then reconciles playlists in three cases: the service has none,
	 * the service's list is the same as ours, or it differs, in which case both are left alone.
	 * Mode indicators are redrawn last from the saved preferences.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a LocalBinder holding an AudioService; any other binder fails
			// the cast here.
			Audio281976.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			Audio281976.this.serviceBound = true;

			// Start seekbar, if the case
			Audio281976.this.updateSeekBar();

			// Start blinking if playback is paused
			if (Audio281976.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio281976.this.blinker != null) Audio281976.this.blinker.start();
			}

			// Get Audio service playlist and adjust to reflect ours
			if (Audio281976.this.playlist != null && Audio281976.this.audioService != null) {
				// Is there a playlist in current AudioService?
				Playlist servicePlaylist = Audio281976.this.audioService.getPlaylist();

				// If empty, start by giving the AudioService our playlist
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// A missing or empty service list is replaced by ours, with start index 0 and
					// setShouldPlay(false), so later play intents from this activity act on the
					// rows shown here.
					Audio281976.this.audioService.setPlaylist(Audio281976.this.playlist);
					Audio281976.this.audioService.startIndex = 0;
					Audio281976.this.audioService.setShouldPlay(false);
				} else if (Audio281976.this.playlist.isSameAs(servicePlaylist)) {
					// Change ours to the service one
					Audio281976.this.playlist = servicePlaylist;
					// Adopting the service's instance instead of keeping our copy means the
					// current index and playback state the adapter shows are the ones the service
					// is moving through. If the lists differ, neither branch runs and the service
					// keeps its own list.
					Audio281976.this.audioService.startIndex = 0;
					Audio281976.this.audioService.setShouldPlay(false);

					// Notify adapter
					AudioListAdapter adapter = (AudioListAdapter)Audio281976.this.recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// Play the first track if an initial load is pending
				if (Audio281976.this.pendingInitialLoad) {
					// The flag is cleared right after the call so setupAdapter, which checks the
					// same flag, does not start the first track a second time.
					Audio281976.this.playTrackAt(0);
					Audio281976.this.pendingInitialLoad = false;
				}
			}

			// Update indicators
			Audio281976.this.updateShuffleIndicator(Audio281976.this.getShuffleMode());
			Audio281976.this.updateRepeatIndicator(Audio281976.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes: audioService still holds the old reference, so code that
			// merely null-checks it keeps using that object. With serviceBound false, the next
			// playTrackAt binds again.
			Audio281976.this.serviceBound = false;
		}
	};

	// Caching service and connection
	private AudioCacheService cacheService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; onStart binds to the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;
	private CacheLoader pendingCacheLoader;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio281976.this.cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			Audio281976.this.cacheBound = true;
			// Called on each connection, so every rebind in onStart repeats the queueFile request
			// for this activity's cache file name.
			Audio281976.this.cacheService.queueFile("Audio281976_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Audio281976.this.cacheBound = false;
			Audio281976.this.pendingCacheLoader = null;
		}
	};

	// Playlist
	private Playlist playlist;

	// Broadcast receivers for Audio (service) and Playlist Manager
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, then
	 * unregistered and set back to null in onStop. A null field therefore means not registered,
	 * and a repeated onStart does not register twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Set while the configuration is being retained
	private boolean retainingConfig;

	// Sync task
	private CacheSyncTask cacheTask;

	// Playlist: JSON and expandable
	private boolean playlistExpandable;

	// Handle initial play of playlist (when entering this activity)
	private boolean pendingInitialLoad;
	/**
	 * Refresh action state. refreshMenuItem exists only after onCreateOptionsMenu, and only when
	 * needRefreshAction is true. progressPending records a startRefreshAnimation call made before
	 * the item existed, so onCreateOptionsMenu can start the spinner once it does. Both flags
	 * survive recreation through the saved bundle.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;

	// Menu options
	private boolean shareButtonVisible = true;

	// Pending permission request
	private int pendingPermissionType = -1;
	/**
	 * pendingPermissionType holds 1 for ringtone, 2 for notification or 3 for alarm, and it
	 * doubles as the permission request code. pendingPermissionValue holds the track position.
	 * Both are -1 when nothing is pending, and the permission callbacks reset both once the flow
	 * ends.
	 */
	private int pendingPermissionValue = -1;

	// Player type
	private PlayerType sourceType = PlayerType.STREAM;

	// Views to handle (whenever present)
	private SeekBar seekBar;
	/**
	 * Looked up lazily: the setters and updatePlayPauseButtons call findViewById only while the
	 * field is null. onStop clears trackTitleView and seekBar, so the next use looks them up
	 * again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation and compared against the no_track string when playback stops or the now-playing
	 * text changes.
	 */
	private String statusText;

	/**
	 * URL whose last metadata fetch failed with the not-a-status-page or HTTP error code.
	 * isNewHtml returns false for it, so the next info request shows the dialog without fetching.
	 * volatile makes a write from any thread visible to the next read, and the value is carried
	 * across recreation in the instance bundle.
	 */
	volatile String lastBadHtml;

	// Track info handling
	boolean showingTrackInfo;
	/**
	 * Track info dialog state. The strings are filled before showDialog(DIALOG_TRACK_INFO), read
	 * by onPrepareDialog, and saved to and restored from the instance bundle, so a recreated
	 * activity redraws the same dialog. trackInfoView is the content inflated in onCreateDialog,
	 * and trackInfoScrollY is its scroll offset, captured when state is saved.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingInfoItem is the track whose info was requested from the context menu, and
	 * onPrepareDialog consumes it. infoTask is the fetch then running; the progress dialog's
	 * cancel listener or onDestroy cancels it. showTrackInfo and the file-info listener clear both
	 * when a result arrives.
	 */
	AudioItem pendingInfoItem;
	MetadataTask infoTask;

	// Theme's primary colour; -1 until resolved in onCreate
	int themeColor = -1;

	// RecyclerView-related fields
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast toast = null;
	/**
	 * Both start equal. applyThemeColors replaces them from the toolbar theme or the swatch text
	 * color, and the shuffle and repeat indicators use the active colour for on and the inactive
	 * one for off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Each flag gates both adding its entry in populateTrackMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Toolbar/window color
	private int toolbarColor;

	// Display rotation at creation
	private int rotation = -1;

	/**
	 * Phase of the paused-time blink: each blinker run applies the current phase to the time view
	 * and then flips it. Starting from false, the first run hides the time, the second shows it,
	 * and so on. The Stopped, Preparing and Playing states stop the blinker and force the time
	 * visible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Audio281976.this.currentTimeView != null) {
				if (Audio281976.this.blinkVisible == true) {
					Audio281976.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio281976.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio281976.this.blinkVisible = !Audio281976.this.blinkVisible;
			}
		}
	});

	// ImageButton event handlers
	@Override
	public void onClick(View view) {
		// Dispatches on the view id. Each playback action goes to AudioService as a
		// started-service intent whose action string comes from the bound instance. While unbound,
		// play, pause and stop send nothing, and previous and next move only the local playlist.
		if (view != null) {
			int resId = view.getId();
			if (resId == R.id.play) {
				// Hands the whole local playlist to the service before the play intent, then
				// starts at the local current index, or at 0 without a playlist. PLAYER_TYPE 0
				// matches the value sent when binding in onStart.
				if (this.audioService != null) {
					// Set the same playlist in the media service
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;

					// Fire audio service
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					if (this.playlist != null)
						intent.putExtra("com.valdedor.bara.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
					else
						intent.putExtra("com.valdedor.bara.extra.TRACK_INDEX", 0);
					intent.putExtra("com.valdedor.bara.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (resId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (resId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (resId == R.id.prev) {
				// When the service is on this list, it moves the track itself. Otherwise only the
				// local current index moves and the rows are redrawn; nothing plays until play is
				// pressed, which then starts from that index.
				if (this.isPlayingCurrentPlaylist() == true) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else {
					// Not the service playlist: move within the local playlist
					if (this.playlist != null) {
						this.playlist.moveToPrevious();

						// Notify adapter
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.next) {
				if (this.isPlayingCurrentPlaylist() == true) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else {
					// Not the service playlist: move within the local playlist
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Notify adapter
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap turns SEQUENTIAL into
				// SHUFFLE and every other mode into SEQUENTIAL.
				ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(
						ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(
						ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == R.id.indicator_repeat) {
				RepeatMode repeatMode = this.getRepeatMode();
				// Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, storing the new mode and toasting its message.
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(
						RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(
						RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(
						RepeatMode.OFF,
						this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Builds the share text for one track: the title, then the non-empty artist, album and year in
	 * brackets joined by commas, then the URI when hasLink allows it. For title "Song", artist "",
	 * album "Live" and year "1999", the text is "Song (Live, 1999)". Without a title the bare URI
	 * is used, and without either an empty string. The result is then placed into the listening_to
	 * resource string.
	 */
	private String getListeningText(AudioItem audioItem) {
		String text;
		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist != false) {
						text += artist;
						if (hasAlbum != false) {
							text += ", " + album;
						}
						if (hasYear != false) {
							text += ", " + year;
						}
					} else if (hasAlbum != false) {
						text += album;
						if (hasYear != false) {
							text += ", " + year;
						}
					} else if (hasYear != false) {
						text += year;
					}

					text += ")";
				}

				// Append the URI when it may be shared
				if (audioItem.hasLink() == true) {
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			} else {
				text = "";
			}
		} else {
			text = "";
		}

		return this.getString(R.string.listening_to, text);
	}

	// Storage permission request method
	private void requestStoragePermission(final int type, final int value) {
		// Set pending type and value
		this.pendingPermissionType = type;
		// Stored first because onRequestPermissionsResult receives only the request code, so the
		// track position has to be read back from this field.
		this.pendingPermissionValue = value;

		// Check whether permission has already been granted
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// Three outcomes. If already granted, setAsSound runs at once and the pending pair is
		// cleared. If a rationale is needed, a dialog is shown, and its OK asks the system using
		// the pending type as request code. Otherwise the system is asked directly with the same
		// code. The answer arrives in onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Show rationale, if appropriate
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") == true) {
				String rationale = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(rationale,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
							// The positive button reads the request code from the field rather
							// than the parameter; the two are equal unless another request
							// replaced the field while the dialog was open.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio281976.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio281976.this.pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio281976.this.pendingPermissionType = -1;
								Audio281976.this.pendingPermissionValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio281976.this.pendingPermissionType = -1;
							Audio281976.this.pendingPermissionValue = -1;
						}
					});
			} else {
				// Simply request permission
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Execute setAsSound() directly
			switch(type) {
			// Type to sound mapping: 1 is ringtone, 2 notification, 3 alarm. Any other value sets
			// nothing, and the pending pair is cleared either way.
			case 1:
				this.setAsSound(value, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsSound(value, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsSound(value, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Clean flags
			this.pendingPermissionType = -1;
			this.pendingPermissionValue = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the maximum cache
	 * age. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist. onRestart passes one day;
	 * onCreate passes one day, or 0 while track info is open or being fetched.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.valdedor.bara.Audio281976.PlaylistManager.action.LOAD", null,
			this, Audio281976_PlaylistManager.class);

		// Put playlist parameters
		intent.putExtra("com.valdedor.bara.PlaylistManager.extra.FILENAME", "Audio281976_playlist.json");
		intent.putExtra("com.valdedor.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// Fire service
		this.startService(intent);
	}

	/**
	 * Shows the track info dialog for a stream. It clears the pending fetch at once, then, through
	 * the activity's handler, removes the progress dialog, fills the title and station block, and
	 * shows DIALOG_TRACK_INFO. Metadata that is null or equal to StreamMetadata.empty() yields the
	 * bare title and no station block.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.infoTask = null;
		this.pendingInfoItem = null;

		// Handle dialog removal on UI thread
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					final String eol = System.getProperty("line.separator");

					// Kill progress dialog, if present
					Audio281976.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Populate fields to create and show dialog
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// Get Shoutcast info
						if (metadata.getSongTitle().length() > 0) {
							// A non-empty song title goes under the item title after a blank line:
							// for item "Radio" and song "Tune", the title reads "Radio", two line
							// separators, then "Tune".
							Audio281976.this.trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
						} else {
							Audio281976.this.trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; listener counts and bitrate
						// follow, one per line.
						Audio281976.this.trackInfoShoutcast =
							// Status text
							(metadata.status != 0 ?
							Audio281976.this.getString(R.string.metadata_status_online) :
							Audio281976.this.getString(R.string.metadata_status_offline)) +
							// Listeners and bitrate info
							eol +
							Audio281976.this.getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) +
							eol +
							Audio281976.this.getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) +
							eol +
							Audio281976.this.getString(R.string.metadata_max_listeners,
								metadata.maxListeners) +
							eol +
							Audio281976.this.getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						Audio281976.this.trackInfoTitle = item.title;
						Audio281976.this.trackInfoShoutcast = "";
					}

					// Get track details
					Audio281976.this.trackInfoArtist = "";
					Audio281976.this.trackInfoAlbum = "";
					Audio281976.this.trackInfoYear = "";
					Audio281976.this.trackInfoDescription = item.description;
					Audio281976.this.trackInfoScrollY = 0;

					// Set flag and show dialog
					Audio281976.this.showingTrackInfo = true;
					Audio281976.this.showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// Update shuffle indicator
	private void updateShuffleIndicator(ShuffleMode mode) {
		// SHUFFLE keeps whatever icon the button has and only tints it active. SEQUENTIAL and any
		// other value reset the shuffle icon and tint it inactive. The lookup by id means a layout
		// without the indicator simply skips this.
		ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Set shuffle mode and update store
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		// Set shuffle mode on local playlist (if present)
		if (this.playlist != null) {
			// The local list is reshuffled each time SHUFFLE is chosen, even if it was already
			// shuffled. The service list gets the mode too, but is shuffled separately only when
			// there is no local list or hasSameOrderAs reports that its order differs from the
			// local one.
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) this.playlist.shuffle();
		}

		// Set shuffle mode on AudioService playlist
		Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// If requested and they are different playlists, change it
			if (mode == ShuffleMode.SHUFFLE) {
				boolean shuffleIt = false;
				if (this.playlist != null) {
					if (servicePlaylist.hasSameOrderAs(this.playlist) == false)
						shuffleIt = true;
				} else {
					shuffleIt = true;
				}
				if (shuffleIt == true) servicePlaylist.shuffle();
			}
		}

		// Update indicator
		this.updateShuffleIndicator(mode);

		// Save mode change to shared preferences
		SharedPreferences prefs = this.getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Notify user
		if (toastText != null && toastText.length() > 0)
			this.showToast(toastText);
	}

	// Update repeat indicator
	private void updateRepeatIndicator(RepeatMode mode) {
		// ONE_TRACK takes the repeat-one icon. ONE_TRACK and ALL_TRACKS tint active, while OFF and
		// unknown values tint inactive, so the two repeat-on modes differ only by icon.
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Set repeat mode and update store
	private void setRepeatMode(RepeatMode mode, String toastText) {
		// Set repeat on AudioService, if appropriate
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);

		// Set repeat mode on local playlist, if appropriate
		if (this.playlist != null) this.playlist.repeatMode = mode;

		// Update indicator
		this.updateRepeatIndicator(mode);

		// Save mode change, for future instances of this activity
		SharedPreferences prefs = this.getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);
		// Stored under REPEAT_MODE and read back by getRepeatMode on later calls and in future
		// instances; a bound service receives the mode directly through setRepeatMode.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Notify user
		if (toastText != null && toastText.length() > 0)
			this.showToast(toastText);
	}

	// Permission request dialog
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Build and show dialog
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// One listener serves both buttons and branches on the button id. Dismissing with back or
		// by touching outside goes to the cancel listener instead, so callers reset pending state
		// in both.
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	// Method to update Play/Pause buttons after service state change
	private void updatePlayPauseButtons(boolean active) {
		// Set buttons only if the playlist is the same
		if (active == true && this.isPlayingCurrentPlaylist() == true) {
			// The pause button shows only while playback is active and the service is on this
			// list, so a track from another list leaves the play button visible here. After each
			// call exactly one of the two buttons is visible, when both exist.
			active = true;
		} else {
			active = false;
		}

		// Ensure local vars are not null
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) {
			if (active == true)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (active == true)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	// Whether the URL differs from the last recorded one
	private boolean isNewHtml(String url) {
		// Returns false for a null URL and for the recorded failing URL. In either case
		// onPrepareDialog skips the fetch and shows the dialog with StreamMetadata.empty().
		return (url != null && url.equals(this.lastBadHtml) == false);
	}

	// Activity result handler
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system write-settings screen. If access is now granted, the saved
		// type and position move on to the storage permission step; otherwise the pending pair is
		// dropped. The superclass sees every result, including this one.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (Audio281976.this.canWriteSettings() == true) {
				// If there is pending request, request it immediately
				if (this.pendingPermissionType != -1 && this.pendingPermissionValue != -1)
					this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionValue);
			} else {
				// Clean flags
				this.pendingPermissionType = -1;
				this.pendingPermissionValue = -1;
			}
		}

		// Delegate to superclass
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Permission request
	private void requestWriteSettingsPermission(final int type, final int value) {
		// Set pending type and value
		this.pendingPermissionType = type;
		// First step of the sound-setting flow when system write-settings access is missing: it
		// saves the pending pair and explains the need. OK opens the system screen for this
		// package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes from there; cancel or
		// back clears the pair.
		this.pendingPermissionValue = value;

		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// Fire intent to acquire permission
						Intent permIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permIntent.setData(Uri.parse("package:com.valdedor.bara"));
						Audio281976.this.startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio281976.this.pendingPermissionType = -1;
						Audio281976.this.pendingPermissionValue = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio281976.this.pendingPermissionType = -1;
					Audio281976.this.pendingPermissionValue = -1;
				}
			});
	}

	// Make the service use the given playlist, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Makes the service use newPlaylist while carrying over its current track. If the service
		// list neither matches the local playlist nor is the same as newPlaylist, the method
		// returns and the service is left untouched. If it does not match but is the same list, an
		// index is worked out below, and an invalid result leaves newPlaylist's index alone. The
		// service's playback state is copied whenever it has a list.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.normalize();
				if (servicePlaylist.matches(this.playlist) == false) {
					if (servicePlaylist.isSameAs(newPlaylist) == false)
						return;

					// The service list's own index is kept only while its entry still equals the
					// service's current item. Otherwise that item is looked up in newPlaylist,
					// first as an item and then by URI. Example: the service list says 3, but the
					// current item is not entry 3; if newPlaylist holds that item's URI at 5, the
					// index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						AudioItem.isSameTrack(servicePlaylist.getItem(index),
						this.audioService.getCurrentItem()) == false) {
						AudioItem serviceItem = this.audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(serviceItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index) == true)
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			// Set the playlist as the new service one
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	// Notification method
	private void showToast(String message) {
		// A single Toast is reused, so rapid mode taps replace its text instead of queueing one
		// toast per tap.
		if (message != null && message.length() > 0) {
			// Create the toast once
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			// Set text and show it
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	// Helper method to reduce repetitiveness
	private void setTotalTimeText(String text) {
		// Ensure that totalTimeView is not null
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		// Do the thing
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	// Colorize icons
	private void applyThemeColors(int overrideColor) {
		// Get text color and start customizing Views
		if (overrideColor == -1) {
			// Get theme-defined text color
			int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			// An override of -1 means read the toolbar theme's colour; if the theme attribute does
			// not resolve, activeColor keeps its previous value, starting at 0xdfffffff. The
			// inactive colour is then derived from the same theme relative to the active one, or
			// equals the active one when no theme resolves.
			if (resId != 0) {
				this.activeColor = ThemeUtils.getColorFromTheme(ThemeUtils.obtainTheme(this, resId));
			}
		} else {
			this.activeColor = overrideColor;
		}
		this.inactiveColor = this.activeColor;

		// Determine inactive (secondary text) color by calling helper method
		int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColorFromTheme(
				ThemeUtils.obtainTheme(this, resId),
				this.activeColor);
		}

		// Transport buttons and the title and time texts take the active colour. The shuffle and
		// repeat indicators are set to inactive here and keep that tint until
		// updateShuffleIndicator or updateRepeatIndicator runs again.
		ImageView control = (ImageView)this.findViewById(R.id.play);
		if (control != null) control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView)this.findViewById(R.id.pause);
		if (control != null) control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}
		control = (ImageView)this.findViewById(R.id.prev);
		if (control != null) control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView)this.findViewById(R.id.next);
		if (control != null) control.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicator != null) indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	// Method to set media file as phone sound (ringtone, notification or alarm)
	private void setAsSound(int position, int type) {
		// Ensure access to external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Checks run in order: external storage mounted, a playlist, a valid position, a
			// non-live track, and telephony hardware for ringtones. Each failure shows a toast
			// naming the cause. If all pass, the item, the playlist folder and the sound type go
			// to SetRingtoneService as a started-service intent. getSoundTypeName throws for any
			// type other than the three RingtoneManager constants used here.
			AudioItem audioItem = null;
			if (this.playlist != null) {
				// Get item if index is valid
				if (this.playlist.isValidIndex(position) == true)
					audioItem = this.playlist.getItem(position);

				if (audioItem != null) {
					// Live streams cannot be set as sounds
					if (audioItem.type.isLiveStream() == true) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (this.hasPhoneHardware() == false && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						/*
						 * Set ringtone on background service, pass required parameters
						 */
						Intent intent = new Intent(this, SetRingtoneService.class);
						// Put item
						intent.putExtra("com.valdedor.bara.SetRingtoneService.AUDIO_ITEM", audioItem);

						// Put playlist folder
						intent.putExtra("com.valdedor.bara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

						// Put ringtone new type
						intent.putExtra("com.valdedor.bara.SetRingtoneService.RINGTONE_TYPE", type);

						// Fire service
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	// Helper method to reduce repetitiveness
	private void setCurrentTimeText(String text) {
		// Ensure that currentTimeView is not null
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		// Do the thing
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		// The item is read from the adapter rather than the playlist. With no adapter set yet, or
		// no row at that position, nothing is sent, although the playlist's current index has
		// already moved.
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null) {
			// Set full new playlist to audio service
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setShouldPlay(false);

				// Send it to media service
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.valdedor.bara.extra.TRACK_INDEX", position);
				this.startService(intent);

				// Set it to null, to force its reload
				this.trackTitleView = null;

				// Start seekbar, if the case
				if (this.serviceBound == false) {
					// Without a live connection it binds, reusing the play intent, and
					// onServiceConnected then runs updateSeekBar. trackTitleView was nulled just
					// before, so updateSeekBar rewrites the title from the service's now-playing
					// text.
					this.bindRequested = true;
					this.bindService(intent, this.serviceConnection, android.content.Context.BIND_AUTO_CREATE);
				} else {
					this.updateSeekBar();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Saves the scroll position and playlist state each time the screen leaves the foreground,
		// so setupAdapter in a later instance can scroll back to the same row.
		super.onPause();

		this.savePlaylistState();

		// Reset flag
		this.retainingConfig = false;
	}

	// Prepare track title and show/hide fields
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every display of a managed dialog. For DIALOG_TRACK_INFO it copies the
		// stored strings into trackInfoView. For DIALOG_GETTING_TRACK_INFO it starts the fetch for
		// pendingInfoItem, whose callback later removes the progress dialog and shows the info
		// dialog.
		super.onPrepareDialog(id, dialog);

		// Show info related to URI
		if (id == DIALOG_TRACK_INFO) {
			// Update info text, but only if it has been set
			if (this.showingTrackInfo == true && this.trackInfoView != null) {
				// The title falls back to track_has_no_title. Each other section shows its
				// heading, separator and text together when its string is non-empty, and hides all
				// three otherwise; a file track with an empty artist, for instance, shows no
				// artist block at all.
				TextView info = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (info != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						info.setText(this.trackInfoTitle);
					} else {
						info.setText(this.getString(R.string.track_has_no_title));
					}
				}

				// Show/hide extra fields
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				info = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(this.trackInfoArtist);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (info != null) info.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				info = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(this.trackInfoAlbum);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (info != null) info.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				info = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(this.trackInfoYear);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (info != null) info.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				info = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(this.trackInfoShoutcast);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (info != null) info.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				info = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (info != null) {
						info.setText(this.trackInfoDescription);
						info.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll happens after the dialog is laid out, since before
						// layout there is no content height to move through. The offset is the one
						// captured in onSaveInstanceState, or 0 for a new dialog.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio281976.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (info != null) info.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Three fetch paths. Live streams query the station's status page unless the URL
			// failed before. Asset tracks read tags through a file descriptor from the app's
			// assets. Other tracks read tags from their remote URI. Without a pending item, for
			// example after a restore that saved none, the progress dialog is just removed.
			if (this.pendingInfoItem != null) {
				if (this.pendingInfoItem.type.isLiveStream() == true) {// Streaming content
					if ((this.isNewHtml(this.pendingInfoItem.uri) == true)) {
						// Fire Shoutcast task
						final AudioItem item = this.pendingInfoItem;
						MetadataFetchTask.TrackCallback listener = new MetadataFetchTask.TrackCallback() {
							public final void onTrackLoaded(StreamMetadata metadata) {
								Audio281976.this.showTrackInfo(item, metadata);
							}

							public final void onError(String url, int code) {
								// Codes -1 and -3 mean the server has no status page: not asked again.
								if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_HTTP) Audio281976.this.lastBadHtml = url;
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.infoTask = task;
						task.execute(new String[] {item.uri});
					} else {
						// Show the dialog without stream metadata
						this.showTrackInfo(this.pendingInfoItem, StreamMetadata.empty());
					}
				} else {// Asset or remote file
					final AudioItem item = this.pendingInfoItem;
					// Shared by the asset and remote tasks. On success it removes the progress
					// dialog and shows the info dialog, taking title and description from the
					// playlist item and artist, album and year from the file. A null result
					// removes the progress dialog and toasts error_reading_track_info with the
					// URI.
					TrackInfoListener listener = new TrackInfoListener() {
						public final void onTrackInfoLoaded(final TrackInfo infoItem) {
							Audio281976.this.infoTask = null;
							Audio281976.this.pendingInfoItem = null;
							// On failure the progress dialog is removed on the handler's thread
							// and a toast names the URI. Success replaces it with the info dialog.
							if (infoItem != null) {
								Audio281976.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								// Populate fields to create and show dialog
								Audio281976.this.trackInfoTitle = item.title;
								Audio281976.this.trackInfoArtist = infoItem.artist;
								Audio281976.this.trackInfoAlbum = infoItem.album;
								Audio281976.this.trackInfoYear = infoItem.year;
								Audio281976.this.trackInfoDescription = item.description;
								Audio281976.this.trackInfoShoutcast = "";
								Audio281976.this.trackInfoScrollY = 0;

								// Set flag and show dialog
								Audio281976.this.showingTrackInfo = true;
								Audio281976.this.showDialog(DIALOG_TRACK_INFO);
							} else {
								// Show toast with proper caption
								if (Audio281976.this.handler != null) {
									final int resId = R.string.error_reading_track_info;

									Audio281976.this.handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio281976.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
											Audio281976.this.showToast(Audio281976.this.getString(resId, new Object[] {item.uri}));
										}
									});
								}
							}
						}
					};

					if (this.pendingInfoItem.isAsset() == true) {// Asset track
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						this.infoTask = task;
						try {
							// Open file descriptor for asset and fire task
							String fileUri = this.pendingInfoItem.uri;
							// For folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3";
							// a null or empty folder leaves the URI as it is.
							String folder = this.playlist.folder;
							if (folder != null && "".equals(folder) == false)
								fileUri = folder + "/" + fileUri;
							AssetFileDescriptor fileDescriptor = this.getAssets().openFd(fileUri);
							task.execute(new AssetFileDescriptor[] {fileDescriptor});
						} catch (IOException e) {
							// The asset could not be opened, so no task runs: the pending state is
							// dropped and the same failure toast as the listener's is posted.
							e.printStackTrace();
							this.infoTask = null;
							this.pendingInfoItem = null;

							// Show toast with proper caption
							if (this.handler != null) {
								final int resId = R.string.error_reading_track_info;

								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio281976.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Audio281976.this.showToast(Audio281976.this.getString(resId, new Object[] {item.uri}));
									}
								});
							}
						}
					} else {// Remote file
						// The remote task reads the URI directly, and its result comes back
						// through the same listener.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						this.infoTask = task;
						task.execute(new String[] {this.pendingInfoItem.uri});
					}
				}
			} else {
				// Remove dialog
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio281976.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Runs each time the options menu is about to show, so the checked shuffle and repeat
		// entries follow the saved preferences even after the indicator buttons changed them.
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the type codes 1 to 3 passed by requestStoragePermission. A grant
		// calls setAsSound with the saved position; a denial or an empty result does nothing;
		// other codes go to the superclass. The pending pair is cleared in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				this.setAsSound(this.pendingPermissionValue, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clean flags
		this.pendingPermissionType = -1;
		this.pendingPermissionValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or expand an expandable playlist
		if (this.playlistExpandable == true) {
			// On restart only expandable playlists are revisited. Status EXPANDED expands again,
			// and SAVED reloads the file, accepting up to one day of age; any other status leaves
			// the list as it is.
			AdManager.refresh();
			PlaylistStatus status = Audio281976_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(PLAYLIST_VALIDITY_MILLISECS);
			}
		}
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		// Retrieve repeat mode from shared preferences
		SharedPreferences activityPrefs = this.getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);
		// Preferences take precedence, with OFF as the default, so without a stored value the
		// result is OFF. valueOf throws IllegalArgumentException for a stored name that is not a
		// RepeatMode constant.
		if (activityPrefs != null)
			repeatMode = RepeatMode.valueOf(activityPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		// Otherwise fall back to the local playlist, then the service
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					repeatMode = this.audioService.getRepeatMode();
				} else {// Otherwise, pick a default
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		// Retrieve shuffle mode from shared preferences
		SharedPreferences activityPrefs = this.getSharedPreferences("com.valdedor.bara.AudioActivity", MODE_PRIVATE);
		// Same lookup for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as the default;
		// valueOf throws for an unknown stored name.
		if (activityPrefs != null)
			shuffleMode = ShuffleMode.valueOf(activityPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		// Otherwise fall back to the local playlist, then the service
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					shuffleMode = this.audioService.getShuffleMode();
				} else {// Otherwise, pick a default
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	// Save locally the list position and playlist state
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved as listIndex, and NO_POSITION, as with an empty
			// list, becomes 0. playerState and currentTrack are added only when a playlist exists.
			// These are the activity's own preferences, separate from the shared mode preferences.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;

			// Save adapter index into SharedPreferences
			SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Check whether or not we're playing current playlist
	private boolean isPlayingCurrentPlaylist() {
		// True only with a bound service whose list isSameAs the local one. AudioServiceReceiver,
		// the seek bar and the play/pause buttons react to the service only in that case.
		return (this.audioService != null &&
			this.playlist != null &&
			this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept through a configuration change; onPause clears the
		// flag.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Check whether system settings may be written
	private boolean canWriteSettings() {
		// There is no runtime grant for writing settings before API 23, so older versions count as
		// allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			android.provider.Settings.System.canWrite(this) :
			true);
	}

	// Display name for a sound type
	private String getSoundTypeName(int type) {
		String soundName;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			soundName = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundName = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundName = this.getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by setAsSound have names; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundName;
	}

	// Handle context menu creation
	@Override
	public final void populateTrackMenu(ContextMenu menu, int position) {
		// The item id of each entry is the track position, which onContextItemSelected reads back.
		// Track info needs a real item, and the ringtone entry also needs telephony hardware; an
		// invalid position adds no entries.
		if (this.playlist != null && this.playlist.isValidIndex(position) == true) {
			// Set menu header
			AudioItem audioItem = this.playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled == true) {// Ringtones require phone hardware
				if (this.hasPhoneHardware() == true)
					menu.add(GROUP_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled == true)
				menu.add(GROUP_CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled == true)
				menu.add(GROUP_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (this.shareMenuEnabled == true)
				menu.add(GROUP_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasPhoneHardware() {
		TelephonyManager manager = (TelephonyManager)this.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone hardware. Only PHONE_TYPE_NONE, as on
		// devices without a phone radio, counts as none.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Stop
	@Override
	protected void onStop() {
		// Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
		// expanding, cancels the sync task, unbinds both services, unregisters the three receivers
		// and drops view references. Receivers are nulled so the next onStart registers fresh
		// ones.
		super.onStop();

		// Save an expandable playlist unless the manager is busy with it
		if (this.playlistExpandable == true &&
			Audio281976_PlaylistManager.isSavingOrExpanding(this) == false) {
			this.savePlaylistToFile();
		}

		// Destroy sync task
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unregister whichever broadcast receivers are present and disconnect services
		if (this.serviceBound == true || this.bindRequested == true) {
			// Unbinds even when the connection has not arrived yet, since bindService has already
			// registered it.
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound == true) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clean up references
		this.trackTitleView = null;
		this.seekBar = null;

		// Stop Action Bar refresh animation, if present
		this.stopRefreshAnimation();
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			// Play track
			this.playTrackAt(position);
		}
	}

	private void startRefreshAnimation() {
		// When the refresh item exists, a ProgressBar replaces its action view at once. Otherwise
		// progressPending is set, and onCreateOptionsMenu starts the animation when it creates the
		// item.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
			this.progressPending = false;
		} else {
			// Notify creation that it should show animation
			this.progressPending = true;
		}
	}

	/** Starts the track info dialog at its top for the item it is about to show. */
	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Removes the progress action view so the item shows normally, and drops any pending start so
	 * a later menu creation does not restart the spinner.
	 */
	void stopRefreshAnimation() {
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
		this.progressPending = false;
	}

	/*
	 * Context menu has been closed (perform actions here)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in populateTrackMenu, so 0 is a valid position.
		// Only -1, an entry this activity did not add, goes to the superclass.
		boolean result = false;
		int position;

		// Process only registered menu IDs
		position = item.getItemId();
		if (position != -1) {
			result = true;
			switch (item.getGroupId()) {
			case GROUP_CONTEXT_RINGTONE:
				// Write-settings access is settled before storage. Example: a ringtone for row 4
				// without settings access runs requestWriteSettingsPermission(1, 4), then the
				// settings screen, then onActivityResult, then requestStoragePermission(1, 4),
				// then a system prompt with request code 1 if needed, and finally setAsSound(4,
				// TYPE_RINGTONE).
				if (this.ringtoneMenuEnabled == true) {
					// Ask for settings access first if it is missing
					if (this.canWriteSettings() == true)
						this.requestStoragePermission(1, position);
					else
						this.requestWriteSettingsPermission(1, position);
				}
				break;
			case GROUP_CONTEXT_NOTIFICATION_SOUND:
				if (this.notificationMenuEnabled == true) {
					// Ask for settings access first if it is missing
					if (this.canWriteSettings() == true)
						this.requestStoragePermission(2, position);
					else
						this.requestWriteSettingsPermission(2, position);
				}
				break;
			case GROUP_CONTEXT_ALARM_SOUND:
				if (this.alarmMenuEnabled == true) {
					// Ask for settings access first if it is missing
					if (this.canWriteSettings() == true)
						this.requestStoragePermission(3, position);
					else
						this.requestWriteSettingsPermission(3, position);
				}
				break;
			case GROUP_CONTEXT_SHARE:
				// The tapped row's text from getListeningText is sent as a plain-text ACTION_SEND
				// intent. A missing item or playlist gives a toast and no intent.
				if (this.shareMenuEnabled == true) {
					Intent intent = null;
					String shareText;

					// Share the selected track as plain text
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							shareText = this.getListeningText(audioItem);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to,
									ColorUtils.resolveColor(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) this.startActivity(intent);
				}
				break;
			case GROUP_CONTEXT_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						// Only records the item and shows the progress dialog; onPrepareDialog
						// starts the fetch for it.
						this.pendingInfoItem = audioItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case GROUP_CONTEXT_PLAY:
				// Start playing song
				this.playTrackAt(position);
				break;
			case GROUP_CONTEXT_PLAYBACK_PLAY_LABEL:
				// Start playing song
				this.playTrackAt(position);
				break;
			case GROUP_CONTEXT_PLAYBACK_PAUSE:// only for the current track of the service playlist
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing; other rows are ignored.
				if (this.audioService != null && this.playlist != null &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(position) == true) {
					this.audioService.startIndex = 0;
					this.audioService.setShouldPlay(false);

					// Call pause
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case GROUP_CONTEXT_PLAYBACK_STOP:// only for the current track of the service playlist
				if (this.audioService != null && this.playlist != null &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(position) == true) {
					this.audioService.startIndex = 0;
					this.audioService.setShouldPlay(false);

					// Call stop
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case GROUP_CONTEXT_PLAYBACK_RESET:// reset the saved position of the track
				// For the playing row, the service seeks to 0 and the cached progress is zeroed if
				// the cache is bound. For any other row only the cached progress is zeroed, which
				// needs the cache service. The rows are redrawn when either happened.
				if (this.audioService != null && this.playlist != null) {
					boolean reset = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(position) == true) {
						this.audioService.startIndex = 0;
						this.audioService.setShouldPlay(false);

						// Reset position of the playing track
						this.audioService.seekTo(0);

						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUrl(position), 0);
						}
						reset = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUrl(position), 0);
						reset = true;
					}
					if (reset == true) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case GROUP_CONTEXT_CACHE_DELETE:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						Intent intent;
						// Deletion goes through the bound cache service, or, while unbound,
						// through a DELETE intent to the same service carrying the URI as
						// FROM_URI.
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(audioItem.uri);
						} else {// Firing intent directly is equivalent
							intent = new Intent(
								"com.valdedor.bara.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			case GROUP_CONTEXT_CACHE_LOAD_AND_PLAY_LABEL:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					// Only downloadable, non-live items are fetched. The third download argument
					// is true here and false for add-to-queue, matching the AUTOPLAY extra sent on
					// the unbound path.
					if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false) {
						Intent intent;
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, true);
						} else {
							intent = new Intent(
								"com.valdedor.bara.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.valdedor.bara.extra.AUTOPLAY", true);

							this.startService(intent);
						}
					}
				}
				break;
			case GROUP_CONTEXT_ADD_TO_QUEUE:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false) {
						Intent intent;
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, false);
						} else {// Firing intent directly is equivalent
							intent = new Intent(
								"com.valdedor.bara.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valdedor.bara.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.valdedor.bara.extra.AUTOPLAY", false);

							// Fire service
							this.startService(intent);
						}
					}
				}
				break;
			case GROUP_CONTEXT_CACHE_CANCEL:
				// Cancelling needs a bound cache service; without one the selection is consumed
				// with no effect.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		// shareButtonVisible either pins the share item to the toolbar or removes it. The refresh
		// item is kept only when needRefreshAction is set, and a spinner requested before the menu
		// existed starts here.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide share button according to setting
		if (this.shareButtonVisible == true) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep refresh menu item if present
		if (this.needRefreshAction == true) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending == true)
				this.startRefreshAnimation();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Shuffle choices leave result false, so the superclass also sees them. Repeat choices
		// count as handled only when a playlist exists. Stop, refresh, share and go-to-current are
		// handled in all cases.
		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				// Fire service using the stop action
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}

			result = true;
			break;
		case R.id.refresh:
			this.savePlaylistState();
			this.expandPlaylist();

			result = true;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.share:
			String shareText = "";

			// Share the service's current track, or else the playlist's current item
			if (this.audioService != null && this.audioService.hasTrack()) {
				// Get name from current service track
				shareText = this.audioService.getNowPlayingText();
				// The service's now-playing text is used unless it is empty or the no_track
				// string, and the URI of the service's current item is appended when hasLink
				// allows it. Without a service track, the local current item's text is used; with
				// neither, the text stays empty and is replaced below.
				if (shareText != null && shareText.length() > 0 && shareText.equals(getString(R.string.no_track)) == false) {
					shareText = this.getString(R.string.listening_to, shareText);
				} else {
					shareText = "";
				}

				// Also include track URI, if appropriate
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasLink() == true) {
					if (shareText.length() > 0) shareText += " ";
					shareText += audioItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = this.playlist.getCurrentItem();
				shareText = this.getListeningText(audioItem);
			}

			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to,
					ColorUtils.resolveColor(this, themeColor));
			}

			// Fire intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			result = true;
			break;
		case R.id.goto_current_track:
			// Toast a no-action message
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();

			result = true;
			break;
		}

		if (result != true) result = super.onOptionsItemSelected(item);
		return result;
	}

	private void expandPlaylist() {
		// Build, prepare and fire intent to expand the playlist and save it
		Intent intent = new Intent("com.valdedor.bara.Audio281976.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio281976_PlaylistManager.class);

		// Describe the playlist to expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The builder sets only the id, expand mode, modes and activity name. The tracks are given
		// as resource array ids in the intent, together with the file name and
		// SAVE_AFTER_EXPANDING set to true. The result arrives as PLAYLIST_EXPANDED, which
		// installs the list and stops the spinner started at the end of this method.
		builder.id = "Audio281976/playlist_767941_633959_281976";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityName = this.getClass().getName();
		// Placed in the manager's static slot before startService, so the slot already holds it
		// when the intent is sent.
		Audio281976_PlaylistManager.setCurrentPlaylist(builder.build());

		// Track resources
		intent.putExtra(
			"com.valdedor.bara.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio281976_track_files);
		intent.putExtra(
			"com.valdedor.bara.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio281976_track_titles);
		intent.putExtra(
			"com.valdedor.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio281976_track_descriptions);
		intent.putExtra(
			"com.valdedor.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio281976_track_types);

		intent.putExtra(
			"com.valdedor.bara.PlaylistManager.extra.FILENAME",
			"Audio281976_playlist.json");
		intent.putExtra(
			"com.valdedor.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		// Fire service
		this.startService(intent);
		this.startRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Destroy task, if present
		if (this.infoTask != null) {
			// Cancels any running info fetch and drops the pending item. audioService is nulled so
			// leftover callbacks find no service.
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;

		this.audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save values required by track info dialog
		if (this.pendingInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		// Every track info string and flag is saved here, and onCreate reads each back under the
		// same key. The scroll offset is captured from the live dialog only while it is showing.
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo == true && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Save values required by create and prepare menu methods
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		// The menu flags are restored in onCreate, so a spinner or refresh item requested before
		// recreation comes back with the new menu.
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// Save status text
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Lifecycle event handlers
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. The control stub is inflated before any control lookup, and the
		// layout manager is set before setupAdapter can scroll it. Saved state is read before the
		// playlist step, because keepPlaylist and the restored flags decide the cache age and the
		// refresh action.
		super.onCreate(savedInstanceState);

		// Set activity specific title
		setToolbarTitle(R.string.Audio281976_activity_title);

		// Inflate the music controls, hiding the stub if that fails
		ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than one
			// assigned by the stub; if inflation returns nothing, the stub is hidden.
			musicControls.setInflatedId(ViewStub.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Hook up the play and pause buttons
		if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) this.playButton.setOnClickListener(this);
		if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)this.findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Get a handle to the RecyclerView
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1) this.themeColor = ColorUtils.resolveColor(this);

		// Read up whatever state has been saved in onSaveInstanceState(), if present
		boolean keepPlaylist = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// Keep the cached playlist while track info is shown or being fetched
			keepPlaylist = (this.pendingInfoItem != null || this.showingTrackInfo);

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore Action Bar state
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) this.setTrackTitle(this.statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here; setupAdapter and onServiceConnected start the first track only while this
		// flag is true.
		this.pendingInitialLoad = false;

		// Load or build the playlist unless the playlist manager is already busy
		if (Audio281976_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// When the manager is idle, the playlist is decided here. An expandable one is
			// requested from the manager; a plain one is built from the four resource arrays and
			// shown at once. When the manager is busy, the activity waits for its broadcast,
			// working out the expandable flag only on a fresh start, since a recreation has
			// already restored it.
			this.playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Audio281976_track_types,
					R.array.Audio281976_track_files);

			if (this.playlistExpandable == true) {
				this.needRefreshAction = true;

				// Read cached playlist; if not present, expand remote file
				long maxAgeMilliseconds = 0;
				// A fresh start accepts a saved playlist up to one day old. After a recreation
				// with track info open or being fetched, 0 is passed instead.
				if (this.showingTrackInfo == false && keepPlaylist == false)
					maxAgeMilliseconds = PLAYLIST_VALIDITY_MILLISECS;
				this.loadPlaylistWithMaxAge(maxAgeMilliseconds);
			} else {// Build non-expandable playlist here
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio281976/playlist_767941_633959_281976";
				builder = builder.addTracks(this,
						R.array.Audio281976_track_files,
						R.array.Audio281976_track_titles,
						R.array.Audio281976_track_descriptions,
						R.array.Audio281976_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.activityName = this.getClass().getName();
				this.playlist = builder.build();

				// Notify activity
				this.setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Expandable status is just known by PlaylistManager
				this.playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio281976_track_types,
						R.array.Audio281976_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// A recreation during an expansion restarts the spinner; PLAYLIST_EXPANDED, or an
			// ERROR broadcast with status ERROR_EXPANDING, stops it.
			if (Audio281976_PlaylistManager.isExpanding(this) == true)
				this.startRefreshAnimation();
		}

		// Set volume controls for this activity
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Request ad layout
		AdManager.attach(this,
			(LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Capture display
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) this.rotation = display.getRotation();
		// -1 lets applyThemeColors take the colours from the toolbar theme; onToolbarSwatchReady
		// may call it again later with a swatch text colour.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is created once per id until removeDialog. The progress dialog's cancel also
		// stops a running fetch and removes the dialog, so the next request builds and prepares it
		// anew.
		Dialog dialog = null;
		Context context = this;

		// Use proper title depending on resource identifier
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// If task is present, cancel it
					if (Audio281976.this.infoTask != null) {
						Audio281976.this.infoTask.cancel(true);
						Audio281976.this.infoTask = null;
						Audio281976.this.pendingInfoItem = null;
						Audio281976.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			dialog = progressDialog;
			break;
		}
		case DIALOG_TRACK_INFO: {
			// Inflate content for alert dialog using XML file
			LayoutInflater inflater = LayoutInflater.from(context);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// child views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Create dialog here
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

			dialog = builder.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						// Both dismissal paths clear the flag so a later recreation does not
						// restore the dialog.
						Audio281976.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio281976.this.showingTrackInfo = false;
					}
				})
				.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio281976_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return Audio281976.parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	// Method to notify adapter of new data
	void setupAdapter() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
		// the row saved by savePlaylistState. With a pending initial load it starts track 0 when
		// the service is stopped, or paused on another list. A service that is playing, or paused
		// on this list, is left alone.
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, this.playlist, R.layout.audio_list_row_audio281976));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(this.playlist);
			}

			// Read last list index from preferences
			SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(listIndex);
			}

			// Play the first track if an initial load is pending
			if (this.pendingInitialLoad == true &&
				this.playlist != null && this.audioService != null) {
				boolean isLoadedPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				// Play if the service is stopped, or paused on a different list
				if (this.audioService.isStopped() == true ||
					(this.audioService.isPaused() == true &&
					isLoadedPlaylist == false)) {
					this.playTrackAt(0);
				}
				// Clear flag
				this.pendingInitialLoad = false;
			}
		}
	}

	// Progress update
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once a second while it plays: it sets the bar and the elapsed
			// text, showing -1 as 0:00, and posts itself again on the seek bar. The loop ends when
			// playback is no longer playing or when the bar or the service is gone.
			if (Audio281976.this.audioService != null && Audio281976.this.seekBar != null) {
				int position = Audio281976.this.audioService.getPosition();

				if (position != -1) {
					// Update standard progress bar
					Audio281976.this.seekBar.setProgress(position);

					// Update time counts
					Audio281976.this.setCurrentTimeText(TimeFormat.format(position));
				} else {
					Audio281976.this.seekBar.setProgress(position);

					// Update time counts
					Audio281976.this.setCurrentTimeText("0:00");
				}

				// Keep updating while playing
				if (Audio281976.this.audioService.isPlaying() == true) {
					Audio281976.this.seekBar.postDelayed(Audio281976.this.progressRunnable, 1000);
				}
			}
		}
	};

	// Start seekbar after media service has been initialized
	private void updateSeekBar() {
		// Obtain a handle to the seekbar
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Looks the seek bar up again on each call, since onStop clears it. The bar is enabled
		// only while the service plays this list. Its maximum is the track duration, progress and
		// times come from the service, a missing duration shows 0:00, and the 1000 ms poll starts
		// when playing. A user drag seeks the service only while it is on this list, and the
		// play/pause buttons follow isPlaying.
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist() == true) {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack() == true) {
					this.seekBar.setMax(this.audioService.getDuration());

					// Set playing text
					if (this.trackTitleView == null)
						this.setTrackTitle(this.audioService.getNowPlayingText());

					// Initialize progress and start update loop
					int position = this.audioService.getPosition();
					if (position != -1) {
						// Set track progress and current time
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormat.format(position));
					} else {
						// No position, reset progress to zero
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					// Set track duration time
					int totalDuration = this.audioService.getDuration();
					if (totalDuration != -1) {
						this.setTotalTimeText(TimeFormat.format(totalDuration));
					} else {
						this.setTotalTimeText("0:00");
					}

					// Keep updating while playing
					if (this.audioService.isPlaying() == true) {
						this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				} else {// No current track, reset progress to zero
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Notify if manually moved
						if (fromUser == true && Audio281976.this.audioService != null) {
							// Set progress on services and also allow updating the view
							if (Audio281976.this.isPlayingCurrentPlaylist() == true) {
								Audio281976.this.audioService.seekTo(progress);
							}
							Audio281976.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Set media controls properly for service state
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStart() {
		// Reads the player type, binds AudioService once with bindRequested as a guard, binds the
		// cache service, starts a fresh CacheSyncTask and registers any missing receiver.
		// updateSeekBar runs last; it disables the bar until onServiceConnected calls it again
		// with a service.
		super.onStart();

		// Peek audio source type
		this.sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to media service now
		if (this.serviceBound == false && this.bindRequested == false) {
			Intent intent = new Intent("com.valdedor.bara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valdedor.bara.extra.PLAYER_TYPE", 0);
			this.bindRequested = true;
			this.bindService(intent, this.serviceConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		if (this.cacheBound == false)
			this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, android.content.Context.BIND_AUTO_CREATE);
		// The activity field is set before execute because doInBackground reads the playlist and
		// services through it; onStop cancels this task.
		this.cacheTask = new CacheSyncTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();

		// Register whichever broadcast receivers are missing
		IntentFilter filter;
		// All five playback broadcasts go to one receiver, and CATEGORY_DEFAULT is added to each
		// filter.
		if (this.audioReceiver == null) {
			filter = new IntentFilter("com.valdedor.bara.broadcast.STATE_CHANGED");
			filter.addAction("com.valdedor.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valdedor.bara.broadcast.POSITION_CHANGED");
			filter.addAction("com.valdedor.bara.broadcast.TRACK_CHANGED");
			filter.addAction("com.valdedor.bara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			this.registerReceiver(this.audioReceiver, filter);
		}

		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.valdedor.bara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valdedor.bara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			this.registerReceiver(this.ringtoneReceiver, filter);
		}

		if (this.playlistReceiver == null) {
			filter = new IntentFilter("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			this.registerReceiver(this.playlistReceiver, filter);
		}

		// Handle seekbar progress
		this.updateSeekBar();
	}

	// Receives playback broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle broadcasts which actually manipulate current playlist
			if (Audio281976.this.isPlayingCurrentPlaylist()) {
				// Broadcasts are dropped unless the service is on this list, so playback of
				// another list does not move this screen's controls.
				if ("com.valdedor.bara.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.valdedor.bara.extra.STATE");

					// Change UI
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					// valueOf throws for a missing or unknown state name. Each state sets the bar,
					// the time, the buttons and the blink, and the rows are redrawn after any
					// state change so the playing indicator moves.
					switch (state) {
					// Stopped resets the bar and the time, shows play with a steady time, and
					// clears the title unless statusText is null or equals the no_track text.
					case Stopped:
						// Make sure seek bar object is available, even if null
						if (Audio281976.this.seekBar == null)
							Audio281976.this.seekBar = (SeekBar)Audio281976.this.findViewById(R.id.seekbar);
						if (Audio281976.this.seekBar != null) {
							Audio281976.this.seekBar.setProgress(0);
						}
						Audio281976.this.setCurrentTimeText("0:00");
						Audio281976.this.updatePlayPauseButtons(false);

						// Stop blinking and show the time
						if (Audio281976.this.blinker != null && Audio281976.this.currentTimeView != null) {
							Audio281976.this.blinker.stop();
							Audio281976.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the title unless it shows "no track"
						if (Audio281976.this.statusText != null &&
							Audio281976.this.statusText.equals(Audio281976.this.getString(R.string.no_track)) == false)
							Audio281976.this.setTrackTitle("");
						break;
					// Preparing shows the new now-playing text and the pause button before any
					// progress exists, with the meters at zero.
					case Preparing:
						if (Audio281976.this.audioService != null)
							Audio281976.this.setTrackTitle(Audio281976.this.audioService.getNowPlayingText());

						Audio281976.this.updatePlayPauseButtons(true);
						// Stop blinking and show the time
						if (Audio281976.this.blinker != null && Audio281976.this.currentTimeView != null) {
							Audio281976.this.blinker.stop();
							Audio281976.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clean progress meters
						if (Audio281976.this.seekBar != null)
							Audio281976.this.seekBar.setProgress(0);
						Audio281976.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						Audio281976.this.updateSeekBar();
						Audio281976.this.updatePlayPauseButtons(true);
						// Stop blinking and show the time
						if (Audio281976.this.blinker != null && Audio281976.this.currentTimeView != null) {
							Audio281976.this.blinker.stop();
							Audio281976.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts the blink, leaving the time at its last value.
					case Paused:
						Audio281976.this.updatePlayPauseButtons(false);
						// Start blinking
						if (Audio281976.this.blinker != null) Audio281976.this.blinker.start();
						break;
					}

					// Change indicator in list view
					RecyclerView.Adapter adapter = Audio281976.this.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.valdedor.bara.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio281976.this.seekBar != null) {
						// The seek position defaults to 0 when the extra is missing, and the
						// broadcast is applied only while the seek bar reference is set.
						int seekPosition = intent.getIntExtra("com.valdedor.bara.extra.SEEK_POSITION", 0);
						// Update standard seekbar position
						Audio281976.this.seekBar.setProgress(seekPosition);

						// Update time counts
						Audio281976.this.setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				} else if ("com.valdedor.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. Otherwise, while the service is stopped, the
					// title is cleared unless it already shows no_track: a stopped service sending
					// "Song" while "Song" is shown blanks the title.
					String text = intent.getStringExtra("com.valdedor.bara.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = Audio281976.this.getString(R.string.no_track);
					} else if (Audio281976.this.audioService != null && Audio281976.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						Audio281976.this.statusText != null && Audio281976.this.statusText.equals(Audio281976.this.getString(R.string.no_track)) == false) {
						// Stopped: clear the title unless it shows "no track"
						text = "";
					}
					Audio281976.this.setTrackTitle(text);
				} else if ("com.valdedor.bara.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.valdedor.bara.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.valdedor.bara.extra.ERROR_MESSAGE");
					if (message != null) {
						// Show the error as title
						Audio281976.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone outcomes are matched, but neither changes the screen.
			String action = intent.getAction();

			if ("com.valdedor.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valdedor.bara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Set the status text and show it as track title
	private void setTrackTitle(String name) {
		// Set member property
		this.statusText = name;

		// statusText is updated even when no title view exists, so it is still saved and compared
		// later.
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(name);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A backgroundColor of -1 keeps the current background. A textColor of -1 lets applyThemeColors
		// pick the theme color.
		if (backgroundColor != -1) {
			// The colour is kept in toolbarColor and painted on the music controls bar, which is
			// found by id as a LinearLayout.
			this.toolbarColor = backgroundColor;

			// Adjust status card background color
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
		}

		// Get color for text color
		this.applyThemeColors(textColor);
	}

	// Whether the cache file for the given URI exists
	private boolean isCachedFilePresent(String uri) {
		// Needs a bound cache service and a non-empty URI; the path comes from the service, and
		// the file's existence is checked on disk.
		return (this.cacheService != null && uri != null && uri.length() > 0 &&
			new File(this.cacheService.getFilePath(uri)).exists());
	}

	// Keeps cache states in line with the playlist and playback
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Reconciles cache entries with the playlist on an AsyncTask background thread, reading
		 * the activity's fields directly. With a bound audio service, each track has a stale
		 * downloaded mark cleared, is re-queued when auto-download is on and its state is QUEUED,
		 * and loses PLAYING or STREAMING marks unless it is the service's current track. The
		 * current track is then marked STREAMING, PLAYING or PAUSED. Without the audio service
		 * only the downloaded mark is checked.
		 */
		Audio281976 activity;

		@Override
		protected final Object doInBackground(Object[] unused) {
			boolean changed = false;

			// Only actually work if playlist and cache service are loaded
			if (this.activity.playlist != null &&
				this.activity.cacheService != null) {
				// Cache preferences
				boolean keepDownloads = CachePrefs.isKeepDownloads();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					boolean playingLoadedPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When another list is playing, serviceItem is AudioItem.empty(); playingTrack
					// is then read only where playingLoadedPlaylist being false already decides
					// the outcome.
					AudioItem serviceItem = (playingLoadedPlaylist == true ?
						this.activity.audioService.getCurrentItem() : AudioItem.empty());

					// Get current playlist size (number of tracks)
					int total = this.activity.playlist.size();
					for (int i = 0; i < total; i++) {
						// Handle cancellation
						if (this.isCancelled() == true) break;

						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playingTrack = item.isSameTrackAs(serviceItem);
							if (this.activity.cacheService.contains(uri) == true) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);

								// Drop the downloaded mark unless the file is checked and present
								if (cacheItem.downloaded == true &&
									(keepDownloads == true && this.activity.isCachedFilePresent(uri) == true) == false) {
									// Example: with keepDownloads false, every downloaded entry
									// loses its mark; with keepDownloads true, the mark goes only
									// when the cached file is missing from disk.
									this.activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								// Re-queue queued items, or stop stale playing marks
								CacheItem.CacheState mark = cacheItem.state;
								if (autoDownload == true && mark == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() == true && item.type.isLiveStream() == false) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								} else if (mark == CacheItem.CacheState.PLAYING ||
									mark == CacheItem.CacheState.STREAMING) {
									// A playing mark on a track that is not the service's current
									// track of this list is stale and becomes STOPPED.
									if (playingLoadedPlaylist == false || playingTrack == false) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mark the track the service is on
							if (playingLoadedPlaylist == true && playingTrack == true) {
								if (this.activity.audioService.isPlaying() == true) {
									if (this.activity.audioService.isStreaming() == true) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused() == true) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Get current playlist size (number of tracks)
					int i;
					// The same downloaded-mark rule as above, without touching playback marks.
					int limit = this.activity.playlist.size();
					for (i = 0; i < limit; i++) {
						if (this.isCancelled() == true) break;

						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.contains(uri) == true &&
								this.activity.cacheService.getItem(uri).downloaded == true &&
								(keepDownloads == true && this.activity.isCachedFilePresent(uri) == true) == false) {
								this.activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			// True when any mark was written, so onPostExecute redraws only after a change.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. The rows are redrawn only for an uncancelled run that
			// changed something, and only while the list exists.
			Boolean changed = (Boolean)result;

			// Just notify adapter of changes, but only if not cancelled and list is present
			if (this.isCancelled() == false &&
				changed.booleanValue() == true && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Listen for loading, saving and error events from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's results. LOADED and EXPANDED install the manager's
			// current playlist with the saved modes, align the service, refresh the adapter and
			// indicators, and hand the list to the service when appropriate. LOADED also saves the
			// file and restarts the seek bar and blink. NOT_LOADED falls back to expanding, and
			// ERROR stops the spinner for ERROR_EXPANDING.
			String action = intent.getAction();

			// servicePlaying is computed before this.playlist is replaced, so isSameAs compares
			// the service list with the previous local one; a service with no list counts as well.
			if ("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service has no playlist or already uses ours
				boolean servicePlaying = (Audio281976.this.audioService != null &&
					(Audio281976.this.audioService.getPlaylist() == null ||
					Audio281976.this.audioService.getPlaylist().isSameAs(Audio281976.this.playlist) == true));

				// Get current saved shuffle and repeat modes
				RepeatMode repeat = Audio281976.this.getRepeatMode();
				ShuffleMode shuffle = Audio281976.this.getShuffleMode();

				// Get loaded playlist and its relevant properties
				Playlist loadedPlaylist = Audio281976_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio281976.this.playlist = loadedPlaylist;

					// Set playlist repeat mode
					Audio281976.this.playlist.repeatMode = repeat;

					// Set shuffle mode
					Audio281976.this.playlist.shuffleMode = shuffle;

					// Align the service playlist with the loaded one
					Audio281976.this.syncServicePlaylist(Audio281976.this.playlist);

					// Notify activity only after setting playlist property
					Audio281976.this.setupAdapter();

					// Update shuffle and repeat mode indicators
					Audio281976.this.updateShuffleIndicator(Audio281976.this.getShuffleMode());
					Audio281976.this.updateRepeatIndicator(Audio281976.this.getRepeatMode());

					// Save playlist to file
					Audio281976.this.savePlaylistToFile();

					// Set local playlist in media service
					if (servicePlaying == true) {
						// The service receives the new list outright only when it had no list or
						// the old local one; otherwise syncServicePlaylist above has already
						// decided what it plays.
						Audio281976.this.audioService.setPlaylist(Audio281976.this.playlist);
						Audio281976.this.audioService.startIndex = 0;
					}

					// Resume updating progress
					Audio281976.this.updateSeekBar();
					// The blink is restarted here for a service already paused on this list.
					if (Audio281976.this.audioService != null &&
						Audio281976.this.isPlayingCurrentPlaylist() == true &&
						Audio281976.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio281976.this.blinker != null)
							Audio281976.this.blinker.start();
					}
				}
			} else if ("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Cache missing or expired, expand locally
				Audio281976.this.expandPlaylist();
			} else if ("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the service has no playlist or already uses ours
				boolean servicePlaying = (Audio281976.this.audioService != null &&
					(Audio281976.this.audioService.getPlaylist() == null ||
					Audio281976.this.audioService.getPlaylist().isSameAs(Audio281976.this.playlist) == true));

				// Get current saved shuffle and repeat modes
				RepeatMode repeat = Audio281976.this.getRepeatMode();
				ShuffleMode shuffle = Audio281976.this.getShuffleMode();

				// Get loaded playlist and its relevant properties
				Playlist loadedPlaylist = Audio281976_PlaylistManager.getCurrentPlaylist();
				// Same install steps as for LOADED, but without saving, since the expand request
				// carries SAVE_AFTER_EXPANDING, and without the seek bar work. The spinner stops
				// whether or not a playlist came back.
				if (loadedPlaylist != null) {
					Audio281976.this.playlist = loadedPlaylist;

					// Set playlist repeat mode
					Audio281976.this.playlist.repeatMode = repeat;

					// Set shuffle mode
					Audio281976.this.playlist.shuffleMode = shuffle;

					// Align the service playlist with the loaded one
					Audio281976.this.syncServicePlaylist(Audio281976.this.playlist);

					// Notify activity only after setting playlist property
					Audio281976.this.setupAdapter();

					// Update shuffle and repeat mode indicators
					Audio281976.this.updateShuffleIndicator(Audio281976.this.getShuffleMode());
					Audio281976.this.updateRepeatIndicator(Audio281976.this.getRepeatMode());

					// Set local playlist in media service
					if (servicePlaying == true) {
						Audio281976.this.audioService.setPlaylist(Audio281976.this.playlist);
						Audio281976.this.audioService.startIndex = 0;
					}
				}

				// Expanding has finished
				Audio281976.this.stopRefreshAnimation();
			} else if ("com.valdedor.bara.Audio281976.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Try and parse status enum value
				String statusName = intent.getStringExtra("com.valdedor.bara.PlaylistManager.extra.STATUS");
				// A missing status is ignored, and valueOf throws for an unknown name; only
				// ERROR_EXPANDING has any effect.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						Audio281976.this.stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	private void savePlaylistToFile() {
		// Build, prepare and fire intent to save the playlist
		Intent intent = new Intent("com.valdedor.bara.Audio281976.PlaylistManager.action.SAVE", null,
			this, Audio281976_PlaylistManager.class);
		// The playlist travels through the manager's static current-playlist slot, set before
		// startService; the intent carries only the file name.
		intent.putExtra(
			"com.valdedor.bara.PlaylistManager.extra.FILENAME",
			"Audio281976_playlist.json");

		// Set playlist on helper class statically
		Audio281976_PlaylistManager.setCurrentPlaylist(this.playlist);

		// Send intent
		this.startService(intent);
	}

	// Receiver for cache service broadcasts (no action taken)
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
