/*
 * Exercises the four Audio<n>_PlaylistManager services and the screens that drive them, under
 * Robolectric. Tests reach each manager in two ways: they hand it intents built by action, load,
 * expand and save through Device, or they call onStartCommand and the protected onHandleIntent
 * directly to fix the order of CANCEL and work. Results are read from three places: the last
 * broadcast's action and STATUS extra, the status string the manager keeps in its shared
 * preferences, and the manager's static current playlist, read and written by reflection. Playlist
 * files sit in the app's files directory as Audio<n>_playlist.json, and stamp and write rewrite
 * them to test the age and parsing rules.
 */
package com.valdedor.bara;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loading, expanding, saving and cancelling playlists through the four managers and the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Suffixes shared by each manager class, screen class, action prefix, preference file and
     * playlist file name; cls turns "281976" into Audio281976_PlaylistManager.
     */
    static final String[] MANAGERS = {"281976", "281978", "288340", "288385"};
    /**
     * Prefix of every extra key the managers read and write, such as X + "FILENAME" or X +
     * "STATUS"; it is the same for all four managers, unlike the action and broadcast prefixes,
     * which carry the suffix.
     */
    static final String X = "com.valdedor.bara.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, 60 * 60 * 1000; ages below are multiples of it, and 24 * HOUR is
     * the 86400000 the screens send as MAX_AGE_MILLISECS.
     */
    static final long HOUR = 3600000L;

    /**
     * The current playlist is static on each manager class, so it is cleared before every test;
     * otherwise a playlist left by an earlier test could make a load or expand assertion pass or
     * fail for the wrong reason.
     */
    @Before
    public void clean() throws Exception {
        Device.bindServices();
        for (String n : MANAGERS) {
            setCurrent(n, null);
        }
    }

    /** SAVE writes the current playlist; LOAD of that file gives an equal copy with its modes, index and state. */
    @Test
    public void saveThenLoadKeepsTracksModesIndexAndState() throws Exception {
        for (String n : MANAGERS) {
            // Built from the Audio281978 arrays whatever the suffix, so every manager is given the
            // same three-track content under its own id.
            Playlist saved = tracks("Audio" + n + "/list");
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Shuffling after setting the mode makes the saved order the shuffled one, which the
            // per-index check below compares against.
            saved.shuffle();
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            saved.setCurrentIndex(2);
            saved.playbackState = AudioService.PlaybackState.Paused;
            saved.folder = "sounds";
            setCurrent(n, saved);
            // SAVE must report PLAYLIST_SAVED, set the SAVED status and leave the file on disk
            // before anything is loaded back.
            Device.run(save(n));
            assertEquals(n, "PLAYLIST_SAVED", lastBroadcast(n));
            assertEquals(PlaylistStatus.SAVED, status(n));
            assertTrue(fileExists(n));

            // Clearing the current playlist makes sure the one checked next can only have come
            // from the file.
            setCurrent(n, null);
            // A max age of 0 lifts the age limit, so the file loads whatever its timestamp.
            Device.run(load(n, 0));
            assertEquals(n, "PLAYLIST_LOADED", lastBroadcast(n));
            assertEquals(PlaylistStatus.FRESH, status(n));
            Playlist loaded = current(n);
            // The loaded playlist is a new instance; the rest of the loop checks that its content
            // equals the saved one.
            assertNotSame(saved, loaded);
            assertEquals(saved.size(), loaded.size());
            for (int i = 0; i < saved.size(); i++) {
                assertTrue(saved.getItem(i).isSameTrackAs(loaded.getItem(i)));
                assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            }
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
            assertEquals("sounds", loaded.folder);
            // Same playlist and order, though another instance: the screens remap onto it.
            assertTrue(loaded.isSameAs(saved));
            assertTrue(loaded.hasSameOrderAs(saved));
            // matches holds here only for one and the same instance, while isSameAs and
            // hasSameOrderAs hold across instances; a null argument or a different id makes
            // isSameAs false.
            assertFalse(loaded.matches(saved));
            assertTrue(loaded.matches(loaded));
            assertFalse(loaded.isSameAs(null));
            assertFalse(loaded.isSameAs(new Playlist.PlaylistBuilder("other", null).build()));
        }
    }

    /** Age against MAX_AGE_MILLISECS, a missing file, an empty name and a file that is not a playlist. */
    @Test
    public void loadRules() throws Exception {
        for (String n : MANAGERS) {
            setCurrent(n, tracks("Audio" + n + "/list"));
            // Each manager first writes a real file, whose timestamp stamp then rewrites to place
            // the save at a chosen age.
            Device.run(save(n));
            long now = System.currentTimeMillis();

            // Ten hours is under the manager's default limit, so with no MAX_AGE_MILLISECS extra
            // the list loads and its status is FRESH.
            stamp(n, now - 10 * HOUR);
            Device.run(action(n, "LOAD").putExtra(X + "FILENAME", file(n)));   // 24 h by default
            assertEquals(n, "PLAYLIST_LOADED", lastBroadcast(n));
            assertEquals(PlaylistStatus.FRESH, status(n));

            // Twenty-five hours exceeds the 24-hour default, so nothing loads: the broadcast is
            // PLAYLIST_NOT_LOADED with STATUS STALE and the cleared current playlist stays null.
            stamp(n, now - 25 * HOUR);
            setCurrent(n, null);
            Device.run(action(n, "LOAD").putExtra(X + "FILENAME", file(n)));
            assertEquals(n, "PLAYLIST_NOT_LOADED", lastBroadcast(n));
            assertEquals("STALE", last().getStringExtra(X + "STATUS"));
            assertNull(current(n));
            Device.run(load(n, 0));                                           // 0: no age limit
            assertEquals(PlaylistStatus.FRESH, status(n));

            // A timestamp an hour ahead of now counts as stale under a 24-hour limit rather than
            // as very fresh; only the stored status is checked here.
            stamp(n, now + HOUR);                                             // saved "in the future"
            Device.run(load(n, 24 * HOUR));
            assertEquals(PlaylistStatus.STALE, status(n));

            // With the file gone the answer is PLAYLIST_NOT_LOADED with STATUS NOT_FOUND, an
            // outcome distinct from a broken file.
            Device.app().deleteFile(file(n));
            Device.run(load(n, 24 * HOUR));
            assertEquals(n, "PLAYLIST_NOT_LOADED", lastBroadcast(n));
            assertEquals("NOT_FOUND", last().getStringExtra(X + "STATUS"));

            // An empty file name fails the request itself, so it broadcasts ERROR rather than
            // PLAYLIST_NOT_LOADED, with STATUS ERROR_LOADING.
            Device.run(action(n, "LOAD").putExtra(X + "FILENAME", ""));
            assertEquals(n, "ERROR", lastBroadcast(n));
            assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));

            // A timestamped object whose one track has type VIDEO; it is the only case here shaped
            // like a saved playlist, and it must still fail to load.
            String stamped = "{\"timestamp\": " + now + ", \"tracks\": [{\"type\": \"VIDEO\"}]}";
            // Plain text, an object without a timestamp, a bare JSON array and the VIDEO-track
            // object each replace the file in turn; max age 0 keeps age out of the outcome.
            for (String text : new String[] {"not a playlist", "{\"tracks\": []}", "[1, 2]", stamped}) {
                write(n, text);
                setCurrent(n, null);
                Device.run(load(n, 0));
                assertEquals(n + text, "PLAYLIST_NOT_LOADED", lastBroadcast(n));
                assertNull(current(n));
                // The != compares references, which is enough because stamped is the very String
                // object held in the array; only the three other inputs must report ERROR_LOADING.
                if (text != stamped) {                                        // not JSON with a timestamp
                    assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));
                    assertEquals(PlaylistStatus.ERROR_LOADING, status(n));
                }
            }
        }
    }

    /** EXPAND builds from the four arrays and, with SAVE_AFTER_EXPANDING, saves; without a template it fails. */
    @Test
    public void expandBuildsFromArraysAndSaves() throws Exception {
        // Expected titles come from the Audio281978 arrays, which every pass expands whichever
        // manager runs.
        String[] titles = Device.app().getResources().getStringArray(R.array.Audio281978_track_titles);
        for (String n : MANAGERS) {
            // A template with an id and no tracks; EXPAND fills in the tracks and keeps the id, as
            // the PLAYLIST_ID extra and isSameAs confirm.
            Playlist template = new Playlist.PlaylistBuilder("Audio" + n + "/list", null).build();
            setCurrent(n, template);
            // Without SAVE_AFTER_EXPANDING the status ends as EXPANDED and no file is written.
            Device.run(expand(n, "Audio281978", false));
            assertEquals(n, "PLAYLIST_EXPANDED", lastBroadcast(n));
            assertEquals("Audio" + n + "/list", last().getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.EXPANDED, status(n));
            assertFalse(fileExists(n));
            Playlist expanded = current(n);
            assertEquals(titles.length, expanded.size());
            assertEquals(titles[1], expanded.getItem(1).title);
            // Item 1's type comes from the track_types array, which gives REMOTE here.
            assertEquals(AudioItem.Type.REMOTE, expanded.getItem(1).type);
            assertTrue(expanded.isSameAs(template));

            setCurrent(n, template);
            // With SAVE_AFTER_EXPANDING the last broadcast is PLAYLIST_SAVED instead of
            // PLAYLIST_EXPANDED, and the file then loads back with every expanded track.
            Device.run(expand(n, "Audio281978", true));
            assertEquals(n, "PLAYLIST_SAVED", lastBroadcast(n));
            assertEquals(PlaylistStatus.SAVED, status(n));
            Device.run(load(n, 0));
            assertEquals(titles.length, current(n).size());

            // EXPAND needs a current playlist as its template; with none it broadcasts ERROR with
            // STATUS ERROR_EXPANDING.
            setCurrent(n, null);
            Device.run(expand(n, "Audio281978", true));
            assertEquals(n, "ERROR", lastBroadcast(n));
            assertEquals("ERROR_EXPANDING", last().getStringExtra(X + "STATUS"));
            setCurrent(n, tracks("Audio" + n + "/list"));
            // An empty file name makes SAVE fail with STATUS ERROR_SAVING even though a playlist
            // is present.
            Device.run(action(n, "SAVE").putExtra(X + "FILENAME", ""));
            assertEquals("ERROR_SAVING", last().getStringExtra(X + "STATUS"));
        }
    }

    /** CANCEL, handled at once on the main thread, wins over a playlist loaded or expanded afterwards. */
    @Test
    public void cancelWinsOverLoadAndExpand() throws Exception {
        for (String n : MANAGERS) {
            Playlist before = tracks("Audio" + n + "/list");
            setCurrent(n, before);
            // A saved file means the LOAD below would succeed if CANCEL did not stop it.
            Device.run(save(n));

            android.app.IntentService manager = manager(n);
            // onStartCommand runs on the test thread, so CANCEL reaches this instance first;
            // invokeHandle then runs the LOAD synchronously on the same instance, keeping the
            // cancel always ahead of the work.
            manager.onStartCommand(action(n, "CANCEL"), 0, 1);
            invokeHandle(manager, load(n, 0));
            assertEquals(n, "ERROR", lastBroadcast(n));
            assertEquals("CANCELLED_LOADING", last().getStringExtra(X + "STATUS"));
            // The cancelled load leaves the earlier playlist in place as the very same instance.
            assertSame(before, current(n));

            // A fresh manager instance, so nothing from the cancelled LOAD carries over into the
            // EXPAND case.
            manager = manager(n);
            manager.onStartCommand(action(n, "CANCEL"), 0, 1);
            // Clearing earlier broadcasts makes get(0) the first broadcast of this EXPAND.
            shadowOf(Device.app()).clearBroadcastIntents();
            invokeHandle(manager, expand(n, "Audio281978", true));
            List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(X + "STATUS"));
            // No broadcast of this run may end in EXPANDED, even though the request also asked to
            // save.
            for (Intent i : sent) {
                assertFalse(i.getAction().endsWith("EXPANDED"));
            }
            assertSame(before, current(n));
        }
    }

    /**
     * Tracks that are not bundled make Audio281978's and Audio288385's lists expandable: LOAD on
     * start, EXPAND with the refresh animation when nothing loads, refresh expands again, onStop
     * saves, onRestart reloads or expands by the stored status.
     */
    @Test
    public void expandableScreensGoThroughTheirManagers() throws Exception {
        // Only these two screens use a manager on start; Audio281976 builds its list itself, as
        // the last test shows.
        for (String n : new String[] {"281978", "288385"}) {
            // Action prefix for this screen's manager; every intent the screen sends must carry it
            // followed by LOAD, EXPAND or SAVE.
            String actions = "com.valdedor.bara.Audio" + n + ".PlaylistManager.action.";
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(
                    (Class<? extends android.app.Activity>) Class.forName("com.valdedor.bara.Audio" + n)).setup();
            android.app.Activity screen = controller.get();
            Intent load = nextManagerIntent();
            assertEquals(actions + "LOAD", load.getAction());
            assertEquals(file(n), load.getStringExtra(X + "FILENAME"));
            // 86400000 is 24 * HOUR, the age limit the screen passes on its first LOAD.
            assertEquals(86400000L, load.getLongExtra(X + "MAX_AGE_MILLISECS", -1));
            // No file exists yet, so this LOAD finds nothing and, once the main thread idles, the
            // screen answers with EXPAND.
            Device.run(load);
            Device.idle();
            Intent expand = nextManagerIntent();
            assertEquals(actions + "EXPAND", expand.getAction());
            MenuItem refresh = refreshItem(screen);
            // While EXPAND is pending the refresh item shows a ProgressBar as its action view; it
            // is cleared once the list arrives.
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            Device.run(expand);
            Device.runServices();
            assertNull(refresh.getActionView());
            assertEquals(3, list(screen).getAdapter().getItemCount());
            // The status is SAVED and the file exists, so the screen's EXPAND asked for a save
            // after expanding.
            assertEquals(PlaylistStatus.SAVED, status(n));
            assertTrue(fileExists(n));

            ((AndromoActivity) screen).onOptionsItemSelected(refresh);
            assertEquals(actions + "EXPAND", nextManagerIntent().getAction());
            Device.runServices();

            // Stopping the screen sends SAVE.
            controller.pause().stop();
            assertEquals(actions + "SAVE", nextManagerIntent().getAction());
            Device.runServices();
            // Restarting after a save sends LOAD, and the reloaded list becomes the screen's
            // playlist field, the same instance the manager holds.
            controller.restart().start().resume();
            Intent reload = nextManagerIntent();
            assertEquals(actions + "LOAD", reload.getAction());
            Device.run(reload);
            Device.runServices();
            assertEquals(3, list(screen).getAdapter().getItemCount());
            assertSame(current(n), field(screen, "playlist"));

            controller.pause().stop();
            Device.runServices();
            // With the stored status forced to EXPANDED, the same restart sends EXPAND instead of
            // LOAD.
            prefs(n).edit().putString("STATUS", "EXPANDED").commit();
            controller.restart().start().resume();
            assertEquals(actions + "EXPAND", nextManagerIntent().getAction());
            controller.pause().stop().destroy();
            // Leftover started intents are dropped so the next pass's nextManagerIntent begins
            // with that screen's own intents.
            shadowOf(Device.app()).clearStartedServices();
        }
    }

    /** A loaded list replaces the service's older copy of it at the same track and state; another list is left alone. */
    @Test
    public void loadedListTakesOverTheServicesCopyOfTheSameList() throws Exception {
        // The id the Audio281978 screen's list uses; the first pass gives the service a list with
        // that id, the second a list with another id.
        String id = "Audio281978/playlist_767941_633959_281978";
        for (String serviceId : new String[] {id, "another/list"}) {
            Device.bindServices();
            Playlist older = tracks(serviceId);
            setCurrent("281978", tracks(id));
            Device.run(save("281978"));
            AudioService service = Device.audio();
            // The service starts with an older instance, which the screen's LOAD will either
            // replace or leave alone.
            service.setPlaylist(older);
            // Gives the shadow player a 60000 ms duration and no preparation delay for track 1's
            // URL, so playing that track prepares at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getUrl(1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Playing track 1 and then pausing leaves the service's copy at index 1 and Paused
            // when the screen loads.
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.valdedor.bara.extra.TRACK_INDEX", 1), 0, 1);
            Device.idle();
            service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
            assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

            ActivityController<Audio281978> controller = Robolectric.buildActivity(Audio281978.class).setup();
            Audio281978 screen = controller.get();
            // Runs the screen's LOAD; the saved file holds the three tracks from tracks(id).
            Device.runServices();
            Playlist loaded = (Playlist) field(screen, "playlist");
            assertNotSame(older, loaded);
            assertEquals(3, loaded.size());
            if (serviceId.equals(id)) {
                // Same id: the service now holds the loaded instance, which has taken over the
                // older copy's index 1 and Paused state.
                assertSame(loaded, service.getPlaylist());
                assertEquals(1, loaded.getCurrentIndex());
                assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
            } else {
                assertSame(older, service.getPlaylist());
                // Another id: the service keeps its own list and the loaded one keeps index -1, no
                // track chosen.
                assertEquals(-1, loaded.getCurrentIndex());
            }
            controller.pause().stop().destroy();
            Device.runServices();
        }
    }

    /** Opened while its manager expands, a screen sends nothing and animates until the list arrives; onStop skips SAVE. */
    @Test
    public void screenWaitsForABusyManager() throws Exception {
        // A stored EXPANDING status makes the screen treat its manager as busy.
        prefs("288385").edit().putString("STATUS", "EXPANDING").commit();
        // The manager's current playlist is an empty template with the screen's list id, which the
        // expand below fills.
        setCurrent("288385", new Playlist.PlaylistBuilder("Audio288385/playlist_767941_633959_288385", null).build());
        ActivityController<Audio288385> controller = Robolectric.buildActivity(Audio288385.class).setup();
        // A busy manager gets no new intent from the screen.
        assertNull(nextManagerIntent());
        MenuItem refresh = refreshItem(controller.get());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Runs the expand the busy manager stands for; once it is handled, the animation stops and
        // the list shows the three tracks.
        Device.run(expand("288385", "Audio288385", false));
        Device.idle();
        assertNull(refresh.getActionView());
        assertEquals(3, list(controller.get()).getAdapter().getItemCount());
        // A SAVING status makes onStop send nothing, not even SAVE.
        prefs("288385").edit().putString("STATUS", "SAVING").commit();
        controller.pause().stop();
        assertNull(nextManagerIntent());
    }

    /** Assets only: Audio281976's list is built at once from its arrays, with no manager and no refresh item. */
    @Test
    public void assetScreenBuildsItsListAtOnce() throws Exception {
        ActivityController<Audio281976> controller = Robolectric.buildActivity(Audio281976.class).setup();
        assertEquals(3, list(controller.get()).getAdapter().getItemCount());
        assertNull(refreshItem(controller.get()));
        controller.pause().stop();
        // No manager intent is sent on stop either, since this screen works without one.
        assertNull(nextManagerIntent());
    }

    /** Runs the other services the screen started and takes its next manager intent, or null. */
    static Intent nextManagerIntent() throws Exception {
        Intent intent;
        // Takes started services in order; any that is not a playlist manager is run so its
        // effects happen before the manager intent is returned.
        while ((intent = shadowOf(Device.app()).getNextStartedService()) != null) {
            // Manager classes are named Audio<n>_PlaylistManager, so this suffix tells them apart
            // from other services.
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                return intent;
            }
            Device.run(intent);
        }
        return null;
    }

    /**
     * An explicit intent: the action is the manager's suffixed prefix plus the verb, and the
     * component is that manager's class, so it reaches exactly that service.
     */
    static Intent action(String n, String action) throws Exception {
        return new Intent("com.valdedor.bara.Audio" + n + ".PlaylistManager.action." + action, null, Device.app(), cls(n));
    }

    /**
     * A maxAge of 0 means no age limit, as loadRules shows.
     */
    static Intent load(String n, long maxAge) throws Exception {
        return action(n, "LOAD").putExtra(X + "FILENAME", file(n)).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Adds the four array resource ids the manager builds tracks from, each looked up by name
     * under the arrays prefix.
     */
    static Intent expand(String n, String arrays, boolean save) throws Exception {
        Intent intent = action(n, "EXPAND").putExtra(X + "FILENAME", file(n)).putExtra(X + "SAVE_AFTER_EXPANDING", save);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For arrays "Audio281978", FILES gives Audio281978_track_files, and TRACK_TYPES
            // lowercases to track_types, loses its "track_" and gives Audio281978_track_types.
            String name = arrays + "_track_" + kind.toLowerCase().replace("track_", "");
            // getIdentifier returns 0 when no array has that name, and 0 is then the id the
            // manager receives.
            intent.putExtra(X + kind + "_RES_ID", Device.app().getResources().getIdentifier(name, "array", "com.valdedor.bara"));
        }
        return intent;
    }

    static Intent save(String n) throws Exception {
        return action(n, "SAVE").putExtra(X + "FILENAME", file(n));
    }

    /**
     * Looks in the app's private files directory, the same place deleteFile, stamp and write use.
     */
    static boolean fileExists(String n) {
        return new File(Device.app().getFilesDir(), file(n)).exists();
    }

    static String file(String n) {
        return "Audio" + n + "_playlist.json";
    }

    /**
     * Always the Audio281978 arrays, three tracks, whatever the id; only the id varies, and the
     * title is always "List".
     */
    static Playlist tracks(String id) {
        return new Playlist.PlaylistBuilder(id, "List").addTracks(Device.app(), R.array.Audio281978_track_files,
                R.array.Audio281978_track_titles, R.array.Audio281978_track_descriptions, R.array.Audio281978_track_types).build();
    }

    /**
     * Resolved by name so one test body drives all four manager classes.
     */
    static Class<?> cls(String n) throws Exception {
        return Class.forName("com.valdedor.bara.Audio" + n + "_PlaylistManager");
    }

    static android.app.IntentService manager(String n) throws Exception {
        // create() runs onCreate, so the instance is ready for onStartCommand and invokeHandle.
        return Robolectric.buildService((Class<? extends android.app.IntentService>) cls(n)).create().get();
    }

    static void invokeHandle(android.app.IntentService service, Intent intent) throws Exception {
        // onHandleIntent is declared protected on IntentService, so it is looked up there and made
        // accessible; invoke still dispatches to the manager's override and runs it on the test
        // thread.
        java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    static void setCurrent(String n, Playlist p) throws Exception {
        // The method is static, so it is invoked with a null receiver; passing a null playlist
        // clears the current one.
        cls(n).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, p);
    }

    static Playlist current(String n) throws Exception {
        // Same static access as setCurrent, reading the playlist the last load or expand left.
        return (Playlist) cls(n).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    static SharedPreferences prefs(String n) {
        // Mode 0 is MODE_PRIVATE; the file name carries the manager's suffix, the same one its
        // actions use.
        return Device.app().getSharedPreferences("com.valdedor.bara.Audio" + n + ".PlaylistManager", 0);
    }

    static PlaylistStatus status(String n) {
        // With no stored status the default "UNKNOWN" goes to valueOf, which throws
        // IllegalArgumentException unless PlaylistStatus has a constant of that name.
        return PlaylistStatus.valueOf(prefs(n).getString("STATUS", "UNKNOWN"));
    }

    static Intent last() {
        List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
        // The most recent broadcast; throws IndexOutOfBoundsException when nothing has been
        // broadcast since the list was last cleared.
        return sent.get(sent.size() - 1);
    }

    static String lastBroadcast(String n) {
        // Strips the manager's broadcast prefix, so
        // "com.valdedor.bara.Audio281976.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
        // "PLAYLIST_SAVED"; a broadcast from another manager keeps its prefix and fails the
        // comparison.
        return last().getAction().replace("com.valdedor.bara.Audio" + n + ".PlaylistManager.broadcast.", "");
    }

    static void stamp(String n, long timestamp) throws Exception {
        // Reads the saved file and replaces only its timestamp field, so the file must exist and
        // hold a JSON object; everything else the manager wrote is kept.
        String saved = new String(Files.readAllBytes(new File(Device.app().getFilesDir(), file(n)).toPath()), "UTF-8");
        write(n, new JSONObject(saved).put("timestamp", timestamp).toString());
    }

    static void write(String n, String text) throws Exception {
        // Overwrites the playlist file with any text, to feed the manager content that is not a
        // valid playlist.
        Files.write(new File(Device.app().getFilesDir(), file(n)).toPath(), text.getBytes("UTF-8"));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the screen's own class, not its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static RecyclerView list(android.app.Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Zero specs are UNSPECIFIED; the explicit layout into 480 by 2000 pixels lets the
        // recycler create its rows without a real window.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    static MenuItem refreshItem(android.app.Activity screen) {
        // Lets queued main-thread work run first so the toolbar's menu is current before the item
        // is read; findItem returns null when the screen has no refresh item.
        Device.idle();
        Toolbar toolbar = find(screen.getWindow().getDecorView(), Toolbar.class);
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first, pre-order search: the view itself wins, then each child in index order;
        // null when nothing matches.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
