/*
 * Playback is a small state machine. playTrack releases any old player, builds a new MediaPlayer,
 * sets its source and prepares it asynchronously (Preparing); onPrepared starts it (Playing); the
 * PAUSE and PLAY actions move between Paused and Playing on the same player; and stop or an error
 * releases it (Stopped) and ends the service. Every change goes through setState, which copies the
 * state into the playlist and broadcasts it with the current item. Track completion and NEXT ask
 * the playlist for the next index, and PREVIOUS asks for the previous one. When there is no next
 * index, playback stops; when there is no previous index, nothing happens.
 */
package com.valdedor.bara;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from the app's assets, the
 * others from their URL. Controlled by the actions below through startService, read by bound
 * screens, and reports each change as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.valdedor.bara.audio.action.";
    private static final String BROADCAST_PREFIX = "com.valdedor.bara.broadcast.";
    private static final String EXTRA_PREFIX = "com.valdedor.bara.extra.";

    /** Index the service starts from when no valid track is asked for. */
    int startIndex;

    private Playlist playlist;
    /**
     * Set only by playTrack, so it still names the playing track after setPlaylist swaps in
     * another playlist.
     */
    private AudioItem currentItem;
    /**
     * Null before the first track and after a release; the PLAY and PAUSE branches use it only in
     * the Paused or Playing state, in which a player exists.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra, startIndex is used; an index out of range is also
            // replaced by startIndex in playTrack.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", startIndex);
            // Resumes only when paused on the very track the index names: paused on track 2, PLAY
            // for index 2 resumes it, while PLAY for index 3 starts track 3 from the beginning.
            if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                playTrack(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless playing, so a player that is still preparing is never
            // paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            // At the start of the playlist getPreviousIndex gives -1, and PREVIOUS then leaves
            // playback as it is instead of stopping.
            int previous = playlist.getPreviousIndex();
            if (previous != -1) {
                playTrack(previous);
            }
        } else if (getNextAction().equals(action) && playlist != null) {
            playNext(Playlist.AdvanceReason.MANUAL);
        }
        // START_NOT_STICKY: after the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer when the service ends without going through stop().
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        // Each action is the shared prefix plus a verb, for example
        // "com.valdedor.bara.audio.action.PLAY", and senders must build the same strings.
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes another playlist; what is playing goes on until the next track is chosen. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** True starts the playlist at startIndex; false leaves the handed-over playlist idle. */
    public void setShouldPlay(boolean shouldPlay) {
        if (shouldPlay) {
            playTrack(startIndex);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : null;
    }

    /** True once the current track is prepared: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Position in milliseconds, -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        // Remote files and live streams both count, since only ASSET items are read locally.
        return currentItem != null && !currentItem.isAsset();
    }

    public void seekTo(int millis) {
        // Without a prepared track the seek is dropped; the POSITION_CHANGED broadcast carries the
        // requested millis, not the position the player reaches.
        if (hasTrack()) {
            player.seekTo(millis);
            sendBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached after prepareAsync in playTrack; playback begins without a further PLAY action.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED is passed instead of MANUAL, so the playlist can tell a finished track from a
        // NEXT action.
        playNext(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The next track in the playlist's play and repeat order; stops past the end or with no playlist. */
    private void playNext(Playlist.AdvanceReason reason) {
        int next = playlist != null ? playlist.getNextIndex(reason) : -1;
        if (next != -1) {
            playTrack(next);
        } else {
            stop();
        }
    }

    private void playTrack(int index) {
        // With a missing or empty playlist the call changes nothing, even the track that is
        // playing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index 7 in a 5-track playlist falls back to startIndex.
            index = startIndex;
        }
        // The old player is released before the new one is built, so this service never holds two
        // players at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED and the now-playing text are sent before preparing, so listeners see the
        // new track while it is still loading.
        sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
                .putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset paths are relative to the playlist's folder when it has one: folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has already taken the descriptor, so it is closed right away.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state becomes Preparing only once the source is set; a source that fails goes
            // straight to fail().
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened or a URL that cannot be set ends here, stopping the
            // service and reporting the title.
            fail();
        }
    }

    private void stop() {
        // Order is release, then Stopped, then stopSelf; currentItem is not cleared, so the
        // Stopped broadcast still carries the last track.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** The current track cannot be played: stop, then report it (so the message stays shown). */
    private void fail() {
        // The title is read before stop(), with the uri as fallback when the track has none.
        String title = currentItem.title != null ? currentItem.title : currentItem.uri;
        stop();
        sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes a second release do nothing and marks that no player exists.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so AudioListAdapter can colour the current row from it.
            playlist.playbackState = newState;
        }
        // The state goes as its enum name and the item as a parcelable extra; currentItem is null
        // if STOP arrives before any track has been played.
        sendBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem));
    }
}
