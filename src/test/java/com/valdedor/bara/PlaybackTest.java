/*
 * Runs each audio screen against the real AudioService that Device binds, with Robolectric's
 * shadow MediaPlayer supplying every track. It checks that buttons, menus, context items, the seek
 * bar and the looper clock move the service and the screen together. open() tears down the
 * previous screen and service and clears the shared preferences, so every screen in a loop starts
 * with nothing playing and no saved modes. The helpers that act on the screen all run the started
 * services afterwards, because the screen reaches AudioService by starting intents that only run
 * when Device drains them. idleFor advances the main-looper clock, so timed work such as progress
 * updates, blinking and track completion happens.
 */
package com.valdedor.bara;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a playlist from each audio screen through the real AudioService and MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Screens that share the same controls; each test repeats its steps on all three.
     */
    static final Class<?>[] SCREENS = {Audio281976.class, Audio281978.class, Audio288385.class};
    /**
     * Every track's length in milliseconds; 90 000 ms is shown as 1:30.
     */
    static final int DURATION = 90_000;

    /**
     * The open screen's controller, the screen and the bound service. open() replaces all three,
     * and openBeside replaces only screen.
     */
    ActivityController<?> controller;
    AndromoActivity screen;
    AudioService audio;

    @Before
    public void media() {
        // Asset tracks come as fresh file descriptors each time, so every source gets the same facts.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Opens the screen as the app does, with its services bound and its playlist built. */
    void open(Class<?> cls) throws Exception {
        if (controller != null) {
            // The old screen is paused, stopped and destroyed, and its service destroyed; then the
            // intents started by this are drained, so the last screen's playback cannot run on
            // into the next one.
            controller.pause().stop().destroy();
            audio.onDestroy();
            Device.runServices();
        }
        // Repeat and shuffle are saved in this file, so clearing it keeps one screen's modes from
        // carrying over to the next.
        Device.app().getSharedPreferences("com.valdedor.bara.AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
        // Services must be bound before setup, so the screen's binds get these instances.
        Device.bindServices();
        audio = Device.audio();
        // The raw Class lets one call build any of the screen classes.
        controller = Robolectric.buildActivity((Class) cls).setup();
        screen = (AndromoActivity) controller.get();
        Device.runServices();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    void tapRow(int i) throws Exception {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measure and layout give the recycler its child views; rows start at the top, so child i
        // is row i.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.getChildAt(i).performClick();
        Device.runServices();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Device.runServices();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Device.runServices();
    }

    void context(int group, int position) throws Exception {
        // The item's id is the row position and its group chooses the action, as the context tests
        // use them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Device.runServices();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock, running every task that falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void assertPlaying(int index) {
        assertEquals(screen.getClass().getSimpleName(), AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(index, audio.getPlaylist().getCurrentIndex());
        assertEquals(audio.getPlaylist().getItem(index).title, text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    String sharedText() {
        // Takes the next started activity, so each share must be read once and in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingRowPlaysItAndTheControlsFollow() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            tapRow(1);
            assertPlaying(1);
            SeekBar seek = screen.findViewById(R.id.seekbar);
            assertTrue(seek.isEnabled());
            assertEquals(DURATION, seek.getMax());
            assertEquals("1:30", text(R.id.time_total));
            // After 5.5 s of play the label shows whole seconds, 0:05, and the bar may trail the
            // clock but not pass it.
            idleFor(5_500);
            assertEquals("0:05", text(R.id.time_current));
            assertTrue(seek.getProgress() >= 5_000 && seek.getProgress() <= 5_500);
        }
    }

    @Test
    public void buttonsMenuStopAndSeekBarDriveTheService() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            tapRow(0);
            idleFor(3_000);
            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
            assertEquals(View.VISIBLE, visibility(R.id.play));
            assertEquals(View.GONE, visibility(R.id.pause));
            // A paused track blinks its elapsed time.
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            // The blink shows here as hidden right after the pause, shown 500 ms later, and hidden
            // again after 500 ms more.
            idleFor(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            idleFor(500);
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            int paused = audio.getPosition();
            assertTrue(paused >= 3_000);
            click(R.id.play);
            assertPlaying(0);
            assertTrue("resumes, not restarts", audio.getPosition() >= paused);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            click(R.id.next);
            assertPlaying(1);
            click(R.id.prev);
            assertPlaying(0);
            SeekBar seek = screen.findViewById(R.id.seekbar);
            // Calls the listener as a user drag to 40 s. The idle lets the seek and the label
            // update finish, so the position lands within a second of 40 000.
            shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40_000, true);
            Device.idle();
            assertTrue(audio.getPosition() >= 40_000 && audio.getPosition() < 41_000);
            assertEquals("0:40", text(R.id.time_current));
            assertEquals(40_000, seek.getProgress());
            // Stop resets the clock, the bar and the title; a later play starts row 0 again.
            click(R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
            assertEquals("0:00", text(R.id.time_current));
            assertEquals(0, seek.getProgress());
            assertEquals(View.VISIBLE, visibility(R.id.play));
            assertEquals("", text(R.id.track_title));
            click(R.id.play);
            assertPlaying(0);
            menu(R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        }
    }

    @Test
    public void endOfTrackAdvancesAsRepeatAndShuffleSay() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            // The screen hands its playlist over without playing it.
            assertEquals(3, audio.getPlaylist().size());
            assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
            tapRow(1);
            idleFor(DURATION + 500);
            assertPlaying(2);
            // Repeat is off here because open() cleared the saved mode.
            idleFor(DURATION + 500);
            assertEquals("repeat off stops after the last track", AudioService.PlaybackState.Stopped, audio.getPlaybackState());
            // One click sets repeat to a single track, so the end of row 2 starts row 2 again from
            // near zero.
            click(R.id.indicator_repeat);
            tapRow(2);
            idleFor(DURATION + 500);
            assertPlaying(2);
            assertTrue(audio.getPosition() < 1_000);
            // A second click gives repeat all. Row 2 restarted 500 ms ago, so one more track
            // length ends it and wraps to row 0.
            click(R.id.indicator_repeat);
            idleFor(DURATION);
            assertPlaying(0);
            click(R.id.indicator_shuffle);
            // With shuffle on, the next index is read before the track ends and must be the one
            // the service picks.
            int next = audio.getPlaylist().getNextIndex(Playlist.AdvanceReason.COMPLETED);
            idleFor(DURATION);
            assertPlaying(next);
        }
    }

    @Test
    public void returningToTheScreenShowsWhatPlaysAndKeepsControl() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            tapRow(1);
            click(R.id.pause);
            // Stopping the screen saves the paused state in the activity's own preferences, not in
            // the shared file.
            controller.pause().stop();
            assertEquals("Paused", screen.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
            // After restart and resume, the drained services bring the screen back in step with
            // the still-paused service.
            controller.restart().resume();
            Device.runServices();
            assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
            assertEquals(audio.getPlaylist().getItem(1).title, text(R.id.track_title));
            assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
            click(R.id.play);
            assertPlaying(1);
            click(R.id.next);
            assertPlaying(2);
        }
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItems() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            ImageView repeat = screen.findViewById(R.id.indicator_repeat);
            ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
            // The play button's filter serves as the highlighted look, and the repeat icon's
            // starting filter, with repeat off, as the dimmed one.
            Object highlight = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
            Object dim = repeat.getColorFilter();
            assertNotEquals(highlight, dim);
            String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
            // Click i must land on modes[(i + 1) % 3], so three clicks cycle through every mode
            // and return to the first; the toast and icon arrays follow that order.
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
            for (int i = 0; i < 3; i++) {
                click(R.id.indicator_repeat);
                Playlist.RepeatMode mode = modes[(i + 1) % 3];
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(mode, audio.getRepeatMode());
                // Each mode is saved under REPEAT_MODE by its enum name.
                assertEquals(mode.name(), prefs().getString("REPEAT_MODE", null));
                assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
                assertEquals(mode == Playlist.RepeatMode.OFF ? dim : highlight, repeat.getColorFilter());
            }
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
            assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
            assertEquals(highlight, shuffle.getColorFilter());
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
            assertEquals(dim, shuffle.getColorFilter());

            // Menu items set a mode directly instead of cycling, and the prepared menu must then
            // check the matching item.
            menu(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
            assertEquals(highlight, repeat.getColorFilter());
            assertTrue(preparedMenu().findItem(R.id.repeat_mode_all).isChecked());
            menu(R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
            assertTrue(preparedMenu().findItem(R.id.repeat_mode_single).isChecked());
            menu(R.id.repeat_mode_off);
            assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
            assertTrue(preparedMenu().findItem(R.id.repeat_mode_off).isChecked());
            menu(R.id.shuffle_mode_on);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
            assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
            menu(R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
            assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
        }
    }

    android.content.SharedPreferences prefs() {
        // The file open() clears, shared by every audio screen.
        return screen.getSharedPreferences("com.valdedor.bara.AudioActivity", Context.MODE_PRIVATE);
    }

    Menu preparedMenu() {
        // A PopupMenu gives a real Menu to inflate into; onPrepareOptionsMenu then sets the check
        // marks from the current modes.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shareAndGoToCurrentTrack() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            menu(R.id.share);
            // Before anything plays, the share text names no track.
            assertEquals("Listening to Bara", sharedText());
            tapRow(1);
            AudioItem item = audio.getPlaylist().getItem(1);
            // Asset tracks add nothing; other tracks append their uri after a space.
            String link = item.isAsset() ? "" : " " + item.uri;
            menu(R.id.share);
            assertEquals("Listening to " + item.title + link, sharedText());
            // The live playlist item is changed, and the share from context group 4 on row 1 must
            // pick up the artist and the year.
            item.artist = "Artist";
            item.year = "2001";
            context(4, 1);
            assertEquals("Listening to " + item.title + " (Artist, 2001)" + link, sharedText());
            menu(R.id.goto_current_track);
            assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void contextGroupsPlayPauseAndStopARow() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            // Groups as these steps show them: 14 plays a row, 15 plays or resumes it, 16 pauses
            // it and 17 stops it, the last two only when aimed at the current row.
            context(14, 2);
            assertPlaying(2);
            context(16, 1);
            assertEquals("another row is not paused", AudioService.PlaybackState.Playing, audio.getPlaybackState());
            context(16, 2);
            assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
            context(15, 2);
            assertPlaying(2);
            context(17, 0);
            assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
            context(17, 2);
            assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
            context(15, 0);
            assertPlaying(0);
        }
    }

    /** Opens another screen beside the open one, on the same services, before its own services run. */
    void openBeside(Class<?> cls) {
        // Services are not run here, so the caller decides when the new screen's started intents
        // reach the shared service.
        screen = (AndromoActivity) Robolectric.buildActivity((Class) cls).setup().get();
        Device.idle();
    }

    int rowColor(int i) {
        RecyclerView recycler = PlaylistManagerTest.list(screen);
        android.graphics.drawable.Drawable background = recycler.getChildAt(i).getBackground();
        // 0 means the row has no solid colour background.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysIt() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            tapRow(0);
            click(R.id.pause);
            // A tap on another row while paused must play the tapped row rather than resume the
            // paused one.
            tapRow(1);
            assertPlaying(1);
            assertTrue(audio.getCurrentItem().isSameTrackAs(audio.getPlaylist().getItem(1)));
        }
    }

    @Test
    public void currentRowShowsThePlaybackState() throws Exception {
        for (Class<?> cls : SCREENS) {
            open(cls);
            tapRow(1);
            // Only the current row takes a state colour, and it keeps one after a stop.
            assertEquals(screen.getColor(R.color.row_playing), rowColor(1));
            assertEquals(0, rowColor(0));
            click(R.id.pause);
            assertEquals(screen.getColor(R.color.row_paused), rowColor(1));
            click(R.id.stop);
            assertEquals(screen.getColor(R.color.row_stopped), rowColor(1));
            assertEquals(0, rowColor(2));
        }
    }

    @Test
    public void shuffleTurnedOnElsewhereHoldsForASavedList() throws Exception {
        // Eight remote tracks are saved as a list for the second screen to load.
        String[] files = new String[8], titles = new String[8], types = new String[8];
        for (int i = 0; i < 8; i++) {
            files[i] = "https://example.com/podcast/" + i + ".mp3";
            titles[i] = "Episode " + i;
            types[i] = "REMOTE";
        }
        Playlist saved = new Playlist.PlaylistBuilder("Audio281978", "Podcasts").addTracks(files, titles, titles, types).build();
        new Playlist.PlaylistFile(saved).save(Device.app(), PlaylistManagerTest.file("281978"));
        open(Audio281976.class);
        // Shuffle is turned on from the first screen, before the second screen exists.
        click(R.id.indicator_shuffle);
        openBeside(Audio281978.class);
        Device.runServices();
        tapRow(0);
        List<Integer> played = new ArrayList<>();
        // Next is pressed until playback stops; a sequential walk would give rows 0 to 7 in order.
        while (audio.isPlaying()) {
            played.add(audio.getPlaylist().getCurrentIndex());
            click(R.id.next);
        }
        assertNotEquals("[0, 1, 2, 3, 4, 5, 6, 7]", played.toString());
    }

    @Test
    public void playBeforeTheListArrivesThenTheTrackEnds() throws Exception {
        open(Audio281976.class);
        tapRow(0);
        openBeside(Audio281978.class);
        // Dropping the intents the second screen started means none of them reaches the service
        // before play is pressed.
        shadowOf(Device.app()).clearStartedServices();
        click(R.id.play);
        idleFor(DURATION + 500);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void playlistAdvanceRules() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.addTracks(new String[]{"a", "b", "c", "d"}, new String[]{"A", "B", "C", "D"},
                new String[]{"", "", "", ""}, new String[]{"ASSET", "ASSET", "ASSET", "ASSET"});
        Playlist list = builder.build();
        // Repeat is not set yet; at the last row, next is -1 and previous is 2.
        list.setCurrentIndex(3);
        assertEquals(-1, list.getNextIndex(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getPreviousIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(3, list.getNextIndex(Playlist.AdvanceReason.COMPLETED));
        assertEquals("next skips a repeated track", -1, list.getNextIndex(Playlist.AdvanceReason.MANUAL));
        // Repeat all wraps both ways: row 3 completes to 0, and row 0 steps back to 3.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.getNextIndex(Playlist.AdvanceReason.COMPLETED));
        list.setCurrentIndex(0);
        assertEquals(3, list.getPreviousIndex());
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        list.repeatMode = Playlist.RepeatMode.OFF;
        // After shuffling, current -1 followed by a manual advance lands on the first row of the
        // shuffled order.
        list.setCurrentIndex(-1);
        list.advance(Playlist.AdvanceReason.MANUAL);
        List<Integer> order = new ArrayList<>();
        // Four completions from there record four distinct rows. The fourth advance goes past the
        // end with repeat off and leaves the current row in place.
        for (int i = 0; i < 4; i++) {
            order.add(list.getCurrentIndex());
            list.advance(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(4, new HashSet<>(order).size());
        assertEquals("stays on the last of the order", order.get(3), Integer.valueOf(list.getCurrentIndex()));
        list.moveToPrevious();
        assertEquals(order.get(2), Integer.valueOf(list.getCurrentIndex()));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, completing the last row of the order wraps to its first.
        list.setCurrentIndex(order.get(3));
        assertEquals(order.get(0), Integer.valueOf(list.getNextIndex(Playlist.AdvanceReason.COMPLETED)));
    }

    @Test
    public void stateBroadcastsCarryTheStateNameAndCurrentItem() throws Exception {
        InterstitialHelperBase.registerReceiver(Device.app());
        // The receiver is registered here, not by a screen, and awaits an item so its capture can
        // be checked alongside the broadcasts.
        InterstitialHelperBase.awaitingItem = true;
        open(Audio281978.class);
        tapRow(2);
        click(R.id.pause);
        click(R.id.stop);
        List<String> states = new ArrayList<>();
        // Every state broadcast must name row 2's track as current, Preparing included.
        for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("com.valdedor.bara.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.valdedor.bara.extra.STATE"));
                AudioItem item = intent.getParcelableExtra("com.valdedor.bara.extra.CURRENT_ITEM");
                assertTrue(item.isSameTrackAs(audio.getPlaylist().getItem(2)));
            }
        }
        assertEquals("[Preparing, Playing, Paused, Stopped]", states.toString());
        assertTrue(InterstitialHelperBase.pendingItem.isSameTrackAs(audio.getPlaylist().getItem(2)));
        assertFalse(InterstitialHelperBase.awaitingItem);
        // Unregistered here, because the static registration would otherwise carry into later
        // tests.
        InterstitialHelperBase.unregisterReceiver(Device.app());
    }

    @Test
    public void trackThatFailsToPrepareGivesError() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer the service creates, so the one preparing row 1 can be reached
        // below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(Audio281978.class);
        AudioItem first = audio.getPlaylist().getItem(0);
        // Setting row 0's uri as a data source now throws, so the tap ends Stopped with an error
        // title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(first.uri), new IOException("unreachable"));
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("Unable to play " + first.title, text(R.id.track_title));
        DataSource slow = DataSource.toDataSource(audio.getPlaylist().getItem(1).uri);
        // Row 1's source now takes 10 s to prepare, which keeps it in Preparing long enough to
        // inject an error.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, ds.equals(slow) ? 10_000 : 0));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Preparing, audio.getPlaybackState());
        // The newest player is the one for row 1; an error reported while it prepares must stop
        // playback.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Device.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("Unable to play " + audio.getPlaylist().getItem(1).title, text(R.id.track_title));
        // A set, so repeated messages count once: the two failures must broadcast different
        // messages.
        Set<String> errors = new HashSet<>();
        for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
            if ("com.valdedor.bara.broadcast.ERROR".equals(intent.getAction())) {
                errors.add(intent.getStringExtra("com.valdedor.bara.extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(2, errors.size());
    }
}
