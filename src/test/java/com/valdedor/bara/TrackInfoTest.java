/*
 * Drives the track info item of several audio screens against a local HTTP server that serves
 * /7.html and counts its requests. Each screen gets a saved playlist of four tracks (asset,
 * remote, live, missing asset) at the positions ASSET to MISSING. Metadata for the asset and
 * remote sources is registered with the metadata retriever shadow before a pick. AsyncTask work
 * waits on a paused executor, so a test picks the item, runs the task with finish, reads the
 * dialog sections, and closes the info dialog before the next pick. Some tests stop the server or
 * recreate the activity mid-test.
 */
package com.valdedor.bara;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's "track info" (group 6) for asset, remote and live items in each screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The screens most tests loop over; Audio288340 is reached through the start screen in the
     * Sounds tests and is added directly only in the cancellation test.
     */
    static final String[] SCREENS = {"Audio281976", "Audio281978", "Audio288385"};
    /**
     * Row positions, in the order save adds the four tracks.
     */
    static final int ASSET = 0, REMOTE = 1, LIVE = 2, MISSING = 3;
    /**
     * The screens join dialog lines with the platform separator, so the expected texts are built
     * with it too.
     */
    static final String EOL = System.getProperty("line.separator");

    HttpServer server;
    String base;
    /**
     * Read by the server thread on each request; null makes the handler answer 404 with 'Not
     * found'.
     */
    volatile String statusPage;
    /**
     * A count of zero lets replies go at once; a test that needs a request in flight swaps in a
     * latch of one and counts it down later.
     */
    volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Reset before a pick so a test can assert how many status requests the screen made.
     */
    final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Installed as the AsyncTask executor in setUp; queued tasks run only when runAll is called.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * Kept so tests can recreate the last opened screen and reach the new instance.
     */
    ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String page = statusPage;
            statusHits.incrementAndGet();
            try {
                // A timed-out await returns without error, so a held request still gets answered
                // after ten seconds.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The body is encoded once, so the length sent in the header equals the bytes written.
            byte[] body = (page == null ? "Not found" : page).getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Without this override, the tasks the screens start would run on their own instead of
        // waiting for finish.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The asset task reads a fresh descriptor of the asset each time; keep its key stable.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // The bad-page test also stops the server mid-test and then calls setUp again for a fresh
        // one.
        server.stop(0);
        background.shutdownNow();
    }

    /** Opens the screen on a playlist of its own id (saved file and service) pointing at the server. */
    Activity open(String prefix) throws Exception {
        // The playlist is saved and set on the audio service before the activity is built, so it
        // is in place when the screen starts.
        Playlist playlist = save(prefix);
        Device.audio().setPlaylist(playlist);
        controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName("com.valdedor.bara." + prefix)).setup();
        Device.runServices();
        return controller.get();
    }

    /** Saves the screen's playlist of jingle, song, live stream and missing asset; binds the services. */
    Playlist save(String prefix) throws Exception {
        Device.bindServices();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                prefix + "/playlist_767941_633959_" + prefix.substring(5), null);
        // The arrays are read by row; the second and third URLs point at the local server, and
        // missing.wav is an asset the tests never provide.
        builder.addTracks(new String[] {"jingle.wav", base + "/song.mp3", base + "/live", "missing.wav"},
                new String[] {"Jingle", "Song", "Live", "Missing"},
                new String[] {"A jingle", "A song", "On air", "Gone"},
                new String[] {"ASSET", "REMOTE", "LIVE_STREAM", "ASSET"});
        Playlist playlist = builder.build();
        // The file name is built from the prefix; openSounds depends on this saved file alone,
        // since it never calls setPlaylist.
        new Playlist.PlaylistFile(playlist).save(Device.app(), prefix + "_playlist.json");
        return playlist;
    }

    /** Chooses Sounds on the start screen, which opens Audio288340 on its saved playlist. */
    Activity openSounds() throws Exception {
        save("Audio288340");
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        // Entry 3 is Sounds; its started intent is passed to Audio288340 so the screen opens as
        // the start screen would open it.
        shadowOf((ListView) start.findViewById(R.id.list)).performItemClick(3);
        controller = Robolectric.buildActivity(Audio288340.class, shadowOf(start).getNextStartedActivity()).setup();
        Device.runServices();
        return controller.get();
    }

    /** Sounds shows an asset's and a remote file's tags, and a tapped live row's server status. */
    @Test
    public void soundsScreenShowsTrackInfoOfEachKind() throws Exception {
        // Metadata is keyed by data source, so this asset source only matches the task's because
        // setUp's descriptor transform keeps the key stable.
        tag(assetSource(), "The Band", "First", "1999");
        tag(DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>()), "Singer", "Second", "2005");
        statusPage = "12,1,30,100,9,128,Band - Song";
        Activity screen = openSounds();
        trackInfo(screen, ASSET);
        finish();
        assertTags("Jingle", "The Band", "First", "1999", "A jingle");
        close(screen);
        trackInfo(screen, REMOTE);
        finish();
        assertTags("Song", "Singer", "Second", "2005", "A song");
        close(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(LIVE).performClick();
        finish();
        // The song from the status page follows the playlist title after a blank line.
        assertEquals("Live" + EOL + EOL + "Band - Song", section("title"));
        assertTrue(section("shoutcast").startsWith("Status: online"));
        assertEquals("On air", section("description"));
    }

    /** In Sounds, a page that is no status page and a missing asset show what the playlist knows. */
    @Test
    public void soundsScreenShowsTheItemWhenNoDetailsCome() throws Exception {
        statusPage = "<html><body>Not here</body></html>";
        Activity screen = openSounds();
        trackInfo(screen, LIVE);
        finish();
        // A page without the comma fields leaves the live URL in the screen's lastBadHtml field.
        assertEquals(base + "/live", lastBadHtml(screen));
        assertEquals("Live", section("title"));
        assertNull(section("shoutcast"));
        assertEquals("On air", section("description"));
        close(screen);
        trackInfo(screen, MISSING);
        finish();
        assertTags("Missing", null, null, null, "Gone");
    }

    /** The user long-presses the row and picks "track info" (group 6); dialog 3 starts the task. */
    static void trackInfo(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // Layout makes the rows exist as children; getChildAt(position) relies on all four fitting
        // in 2000 pixels.
        recycler.layout(0, 0, 480, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's own menu listener, as a long press
        // would.
        recycler.getChildAt(position).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            // The item is found by its title; if none matches, info stays null and the group check
            // below throws a NullPointerException.
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) info = menu.getItem(i);
        }
        assertEquals(6, info.getGroupId());
        // A true return means the screen handled the selection itself.
        assertTrue(screen.onContextItemSelected(info));
        // Running the main looper lets the progress dialog show before the caller inspects it or
        // runs the task.
        Device.idle();
    }

    /** Lets the started task run and its result come back to the main thread. */
    void finish() {
        // runAll runs every queued background task; the two idles then deliver its result on the
        // main thread and run anything that delivery posts.
        background.runAll();
        Device.idle();
        Device.idle();
    }

    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so section fails when no dialog is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible text of a section of the shown info dialog, or null if the section is hidden. */
    static String section(String name) {
        Dialog dialog = shown();
        // Views are found by name: 'artist' becomes artist_text and artist_heading.
        int id = dialog.getContext().getResources().getIdentifier(name + "_text", "id", "com.valdedor.bara");
        TextView text = dialog.findViewById(id);
        if (!name.equals("title")) {
            int heading = dialog.getContext().getResources().getIdentifier(name + "_heading", "id", "com.valdedor.bara");
            // A section's heading and text must be shown or hidden together; the title has no
            // heading to compare.
            assertEquals(name, text.getVisibility(), dialog.findViewById(heading).getVisibility());
        }
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * The user closes the info dialog with OK. The shadow activity runs onPrepareDialog only for a
     * new dialog (the framework does on every showDialog), so the closed dialog is dropped too.
     */
    static void close(Activity screen) {
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dropping dialog 2 makes the next track info build a fresh dialog, so its content is
        // prepared again.
        screen.removeDialog(2);
    }

    /**
     * Registers only artist, album and year; the title tag stays unset unless a test adds it.
     */
    static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    static DataSource assetSource() throws Exception {
        AssetFileDescriptor afd = Device.app().getAssets().openFd("jingle.wav");
        // The source is keyed by descriptor, offset and length; setUp's transform turns the
        // descriptor part into 'asset@' plus the offset, so each freshly opened descriptor
        // matches.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    static void assertTags(String title, String artist, String album, String year, String description) {
        assertEquals(title, section("title"));
        assertEquals(artist, section("artist"));
        assertEquals(album, section("album"));
        assertEquals(year, section("year"));
        // File tracks never show the stream section.
        assertNull(section("shoutcast"));
        assertEquals(description, section("description"));
    }

    /**
     * An asset's tags come from its file descriptor and fill the info dialog in each screen, which
     * removes the progress dialog; with no title tag, Radio says the track has none.
     */
    @Test
    public void assetTrackShowsItsTags() throws Exception {
        tag(assetSource(), "The Band", "First", "1999");
        for (String prefix : SCREENS) {
            Activity screen = open(prefix);
            trackInfo(screen, ASSET);
            // Right after the pick, the progress dialog is the latest, since the task has not run
            // yet.
            assertTrue(prefix, ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            finish();
            // Once the result arrives, dialog 3, the progress dialog, is gone from the screen's
            // managed dialogs.
            assertNull(prefix, shadowOf(screen).getDialogById(3));
            // Audio288385 titles by the title tag; the asset has none, so that screen shows the
            // no-title string.
            assertTags(prefix.equals("Audio288385") ? screen.getString(R.string.track_has_no_title) : "Jingle",
                    "The Band", "First", "1999", "A jingle");
        }
    }

    /**
     * A remote file's tags are read from its URL and fill the info dialog in each screen; Podcasts
     * and Radio title it by its title tag, Music by the playlist.
     */
    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        DataSource song = DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>());
        tag(song, "Singer", "Second", "2005");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song tag");
        for (String prefix : SCREENS) {
            Activity screen = open(prefix);
            trackInfo(screen, REMOTE);
            finish();
            // Audio281976 keeps the playlist title; the other two show the added title tag.
            assertTags(prefix.equals("Audio281976") ? "Song" : "Song tag", "Singer", "Second", "2005", "A song");
        }
    }

    /** A live stream's status page fills the stream section, the song under the title; a file's then has none. */
    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        statusPage = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        for (String prefix : SCREENS) {
            Activity screen = open(prefix);
            statusHits.set(0);
            trackInfo(screen, LIVE);
            finish();
            // Exactly one request per pick: the status page is fetched once.
            assertEquals(prefix, 1, statusHits.get());
            // Everything after the sixth comma, commas included, becomes the song, 'Band - Song,
            // live', and the HTML around it is dropped.
            assertEquals("Live" + EOL + EOL + "Band - Song, live", section("title"));
            // Traced from 12,1,30,100,9,128: 12 listeners with 9 unique, a peak of 30, a maximum
            // of 100 and 128 kbps.
            assertEquals("Status: online" + EOL + "Listeners: 12 (9 unique)" + EOL + "Peak listeners: 30"
                    + EOL + "Maximum listeners: 100" + EOL + "Bitrate: 128 kbps", section("shoutcast"));
            assertNull(section("artist"));
            assertNull(section("album"));
            assertNull(section("year"));
            assertEquals("On air", section("description"));
            // The next file's info shows no stream status.
            close(screen);
            trackInfo(screen, ASSET);
            finish();
            assertNull(section("shoutcast"));
        }
    }

    /**
     * A page that is not a status page (or an HTTP error) marks the URL bad: the dialog opens
     * without stream data, and the next request for it, even after recreation, opens at once
     * unfetched. A network error marks nothing.
     */
    @Test
    public void badStatusPageIsNotFetchedAgain() throws Exception {
        for (String prefix : SCREENS) {
            // A null page makes the server answer 404, which covers the HTTP-error case.
            for (String page : new String[] {"<html><body>Not here</body></html>", null}) {
                statusPage = page;
                Activity screen = open(prefix);
                statusHits.set(0);
                trackInfo(screen, LIVE);
                finish();
                assertEquals(base + "/live", lastBadHtml(screen));
                assertEquals("Live", section("title"));
                assertNull(section("shoutcast"));
                assertEquals("On air", section("description"));
                close(screen);
                // Recreation checks that the bad URL is remembered past the activity instance.
                controller.recreate();
                Device.runServices();
                trackInfo(controller.get(), LIVE);
                finish();
                // Still one request in total, so the second pick skipped the fetch.
                assertEquals(prefix, 1, statusHits.get());
                assertEquals("Live", section("title"));
                assertNull(section("shoutcast"));
            }
            // With the server stopped, the fetch fails on the network, and that must leave
            // lastBadHtml unset.
            server.stop(0);
            Activity screen = open(prefix);
            trackInfo(screen, LIVE);
            finish();
            assertNull(lastBadHtml(screen));
            assertEquals("Live", section("title"));
            // setUp starts a new server on a new port; the next open saves a playlist pointing at
            // it.
            setUp();
        }
    }

    static Object lastBadHtml(Activity screen) throws Exception {
        // getDeclaredField searches only the screen's own class, not its superclasses.
        return screen.getClass().getDeclaredField("lastBadHtml").get(screen);
    }

    /** A missing asset, or one whose tags cannot be read, ends with the screen's error path. */
    @Test
    public void unreadableAssetGivesTheScreensError() throws Exception {
        // Every read of the asset source throws, so the jingle goes down the same error path as
        // the missing file.
        ShadowMediaMetadataRetriever.addException(assetSource(), new IllegalArgumentException("bad file"));
        for (String prefix : SCREENS) {
            Activity screen = open(prefix);
            for (int position : new int[] {MISSING, ASSET}) {
                // Resetting stops a toast from the previous position from satisfying the next
                // check.
                ShadowToast.reset();
                trackInfo(screen, position);
                finish();
                String file = (position == ASSET ? "jingle.wav" : "missing.wav");
                // Audio281976 reports the error in a toast naming the file, and no info dialog
                // replaces the progress dialog.
                if (prefix.equals("Audio281976")) {
                    assertEquals(screen.getString(R.string.error_reading_track_info, file), ShadowToast.getTextOfLatestToast());
                    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
                } else if (prefix.equals("Audio288385") && position == MISSING) {
                    assertEquals(screen.getString(R.string.error_getting_track_info, "missing.wav"), ShadowToast.getTextOfLatestToast());
                    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
                } else {
                    // These screens show what the playlist knows of the track instead.
                    assertTags(position == ASSET ? "Jingle" : "Missing", null, null, null, position == ASSET ? "A jingle" : "Gone");
                    close(screen);
                }
            }
        }
    }

    /** Cancelling the progress dialog cancels the task, and its late result is dropped. */
    @Test
    public void cancellingProgressDropsTheLateResult() throws Exception {
        // A minimal valid status page, so only the cancellation keeps its result off the screen.
        statusPage = "0,1,0,0,0,64,x";
        for (String prefix : new String[] {"Audio281976", "Audio281978", "Audio288385", "Audio288340"}) {
            Activity screen = open(prefix);
            statusHits.set(0);
            // The latch holds the server's reply so the task is still waiting when the dialog is
            // cancelled.
            hold = new CountDownLatch(1);
            trackInfo(screen, LIVE);
            Dialog progress = shown();
            assertTrue(progress instanceof ProgressDialog);
            // runAll runs on its own thread, because on the test thread it would block on the held
            // reply.
            Thread task = new Thread(background::runAll);
            task.start();
            // Waits up to 500 times 10 ms, five seconds, for the request to reach the server
            // before cancelling.
            for (int i = 0; i < 500 && statusHits.get() == 0; i++) Thread.sleep(10);
            progress.cancel();
            Device.idle();
            // Releasing the reply only after cancellation makes the result arrive late.
            hold.countDown();
            task.join(10000);
            Device.idle();
            assertEquals(1, statusHits.get());
            assertFalse(progress.isShowing());
            // No info dialog replaced the cancelled progress dialog, so the late result was
            // dropped.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
    }

    /**
     * The info dialog's text, and a fetch still running, survive the screen's recreation. (The
     * shadow activity keeps no managed dialogs across recreation, so the test reopens them as the
     * framework does.)
     */
    @Test
    public void trackInfoSurvivesRecreation() throws Exception {
        statusPage = "5,1,6,50,4,96,News";
        for (String prefix : SCREENS) {
            Activity screen = open(prefix);
            trackInfo(screen, LIVE);
            finish();
            controller.recreate();
            Device.runServices();
            // showDialog(2) reopens the info dialog on the new instance, as the framework would.
            controller.get().showDialog(2);
            // The reopened dialog must belong to the new activity, not the destroyed one.
            assertTrue(shown().getOwnerActivity() == controller.get());
            assertEquals("Live" + EOL + EOL + "News", section("title"));
            assertTrue(section("shoutcast").startsWith("Status: online"));
            assertEquals("On air", section("description"));
            close(controller.get());

            // A request in flight: the progress dialog reopens before the playlist is back.
            statusHits.set(0);
            for (int position : new int[] {LIVE, ASSET}) {
                trackInfo(controller.get(), position);
                controller.recreate();
                // Dialog 3 is reopened before runServices, so the progress dialog shows before the
                // playlist is back.
                controller.get().showDialog(3);
                Device.runServices();
                finish();
                String untagged = prefix.equals("Audio288385") ? controller.get().getString(R.string.track_has_no_title) : "Jingle";
                assertEquals(position == LIVE ? "Live" + EOL + EOL + "News" : untagged, section("title"));
                close(controller.get());
            }
            // One request across both recreations: the live fetch in flight carried over instead
            // of starting again, and the asset pick fetches nothing.
            assertEquals(1, statusHits.get());
        }
    }
}
