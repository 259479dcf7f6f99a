/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server. serve answers by
 * file name and records each Accept header. AsyncTasks go to a paused executor, so a test decides
 * when they run with tasks.runAll. Results are checked through the broadcasts the shadow
 * application recorded and through the service's status queries. The release latch holds the
 * slow.mp3 response open so a download can be caught while it runs.
 */
package com.valdedor.bara;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * A finished download must match these bytes exactly.
     */
    static final byte[] BODY = "RIFF-fake-audio-bytes".getBytes();

    HttpServer server;
    String base;
    /**
     * One entry per HTTP request, so its size counts requests. It is guarded because server
     * threads add to it.
     */
    final List<String> accepts = new ArrayList<>();
    /**
     * Count 1: slow.mp3 waits on it for up to 20 s, and tearDown counts it down so no handler is
     * left waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Receives AsyncTask work in place of a real executor; nothing runs until runAll.
     */
    final PausedExecutorService tasks = new PausedExecutorService();
    AudioCacheService cache;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port on loopback, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Mounted storage lets downloads start; the refusal test switches it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Device.bindServices();
        cache = (AudioCacheService) Device.services.get(AudioCacheService.class);
        app = Device.app();
    }

    @After
    public void tearDown() {
        // Frees any slow.mp3 handler still waiting before the server stops; stop(0) does not wait
        // for exchanges to finish.
        release.countDown();
        server.stop(0);
    }

    /** a.mp3: audio; page.mp3: an HTML page; slow.mp3: audio that waits for release; else 404. */
    void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (accepts) {
            // Recorded before the path check, so 404 requests are counted too.
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
        }
        if (path.endsWith("missing.mp3")) {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // page.mp3 is served as HTML despite its extension, so a downloader that checks only the
        // name would accept it.
        ex.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // Length 0 means chunked transfer of unknown length.
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write(BODY);
        if (path.endsWith("slow.mp3")) {
            // Flushing delivers the first bytes while the handler blocks, so the client can reach
            // DOWNLOADING.
            out.flush();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // 64 × 8192 = 524,288 more bytes after release, so the download is still running when
            // the cancel arrives.
            for (int i = 0; i < 64; i++) out.write(new byte[8192]);
        }
        out.close();
    }

    /**
     * All broadcasts since the test began, filtered by action and kept in send order.
     */
    List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) list.add(i);
        return list;
    }

    /**
     * The status strings broadcast for one file, in order.
     */
    List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent i : sent(AudioCacheService.BROADCAST_STATUS_CHANGE))
            if (uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE)))
                list.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return list;
    }

    void start(String action, String extra, String value) throws Exception {
        // An explicit intent to AudioCacheService carrying a single string extra;
        // Device.runServices follows so the command is handled before the caller checks results.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
        Device.runServices();
    }

    /** DOWNLOAD goes QUEUED, DOWNLOADING, DOWNLOADED; again answers ALREADY_IN_CACHE; DELETE removes it. */
    @Test
    public void downloadsReusesAndDeletesThroughServiceActions() throws Exception {
        String uri = base + "a.mp3";
        start(AudioCacheService.ACTION_START, AudioCacheService.EXTRA_FROM_URI, uri);
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(Arrays.asList("audio/*"), accepts);
        String path = cache.getFilePath(uri);
        // The file lives under the cache directory and keeps the .mp3 extension.
        assertTrue(path.startsWith(cache.getCacheDirectory()) && path.endsWith(".mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, sent(AudioCacheService.BROADCAST_DOWNLOADING).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        Intent done = sent(AudioCacheService.BROADCAST_DOWNLOADED).get(0);
        assertEquals(uri, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The default of true makes this fail if the extra is missing, not only if it is true.
        assertFalse(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
        assertTrue(cache.isDownloaded(uri));

        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // Still one request: the second DOWNLOAD reused the cached file without fetching again.
        assertEquals(1, accepts.size());
        assertEquals(path, sent(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));

        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        // The delete runs as an AsyncTask, so runAll runs it and Device.idle lets its result reach
        // the main thread before the checks.
        tasks.runAll();
        Device.idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(path, sent(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Deleting again: not downloaded any more, nothing to do.
        assertFalse(cache.deleteCachedFile(uri));
        // A downloaded mark whose file is gone is cleared at once, without a DELETED broadcast.
        cache.setDownloaded(uri, true);
        assertTrue(cache.deleteCachedFile(uri));
        assertFalse(cache.isDownloaded(uri));
        // No task queued shows the stale mark was cleared synchronously.
        assertFalse(tasks.hasQueuedTasks());
        assertEquals(1, sent(AudioCacheService.BROADCAST_DELETED).size());
        // A delete that ends after the service is destroyed still removes the file and says so.
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        path = cache.getFilePath(uri);
        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        // The service is destroyed while its delete task is still queued, before runAll.
        cache.onDestroy();
        tasks.runAll();
        Device.idle();
        assertFalse(new File(path).exists());
        assertEquals(2, sent(AudioCacheService.BROADCAST_DELETED).size());
    }

    /** An HTML answer and an HTTP error end in ERROR with no file; no writable storage refuses. */
    @Test
    public void refusesHtmlHttpErrorsAndUnwritableStorage() throws Exception {
        String page = base + "page.mp3", missing = base + "missing.mp3";
        // download returns true once queued, though the fetch fails later.
        assertTrue(cache.download(page, false, false));
        Device.runServices();
        assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        // The error broadcast carries its text in EXTRA_FILE; here it names the content type, and
        // for the 404 below it names the code.
        assertTrue(sent(AudioCacheService.BROADCAST_ERROR).get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertTrue(cache.download(missing, false, false));
        Device.runServices();
        assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(missing));
        assertTrue(sent(AudioCacheService.BROADCAST_ERROR).get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        assertFalse(cache.isDownloaded(missing));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        String uri = base + "a.mp3";
        // With read-only storage the download is refused at once.
        assertFalse(cache.download(uri, false, false));
        cache.setDownloaded(uri, true);
        assertFalse(cache.deleteCachedFile(uri));
        // Neither refused call left work for the service, so runServices reports 0.
        assertEquals(0, Device.runServices());
        // The downloaded mark set above does not make the status anything but NONE.
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(uri));
    }

    /** cancelDownload, reaching the running downloader, stops it: CANCELLED and no file. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final String uri = base + "slow.mp3";
        cache.download(uri, false, false);
        // Idling lets the download intent for FileDownloader be started so it can be read below.
        Device.idle();
        final Intent job = shadowOf(app).getNextStartedService();
        // The downloader is built directly so the test can call its worker method itself.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        // onHandleIntent is protected, so it is reached by reflection and run on its own thread
        // because it blocks on the network.
        final Method handle = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(downloader, job);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Polls for up to 200 × 50 ms = 10 s, idling the main looper so status updates from the
        // worker are applied.
        for (int i = 0; i < 200 && cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(50);
            Device.idle();
        }
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(uri));
        cache.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel is delivered by hand, with start id 2, while onHandleIntent still runs on the
        // worker.
        downloader.onStartCommand(cancel, 0, 2);
        // Freeing the server lets the stream continue so the worker can see the cancel and end;
        // join waits up to 20 s.
        release.countDown();
        worker.join(20000);
        Device.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    /** queueFile saves the current file and loads the next; SAVE/LOAD_CACHE and a restart keep it. */
    @Test
    public void cacheSurvivesSaveLoadAndRestart() throws Exception {
        String uri = base + "a.mp3";
        // Each queueFile first saves the currently loaded file, then loads the named one.
        cache.queueFile("one.dat");
        Device.runServices();
        cache.setItemStatusWithProgress(uri, 42, CacheItem.CacheState.STOPPED);
        cache.setDownloaded(uri, true);
        cache.queueFile("two.dat");
        Device.runServices();
        // Index 0 of SAVED is one.dat, and index 1 of LOADED is two.dat, because one.dat was the
        // first load.
        assertEquals("one.dat", sent(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("two.dat", sent(AudioCacheService.BROADCAST_LOADED).get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // two.dat has no entry for the uri, so switching files really replaced the map.
        assertFalse(cache.contains(uri));
        // Switching back restores progress 42, the downloaded mark and STOPPED from the saved
        // one.dat.
        cache.queueFile("one.dat");
        Device.runServices();
        assertEquals(42, cache.getItem(uri).progress);
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(uri));
        // The loaded map still reports its changes.
        cache.setStatus(uri, CacheItem.CacheState.PAUSED);
        assertEquals("PAUSED", statuses(uri).get(statuses(uri).size() - 1));

        // A null filename writes com.valdedor.bara_cache.dat in the app's files directory.
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, null);
        assertTrue(app.getFileStreamPath("com.valdedor.bara_cache.dat").exists());
        // Changed after the save, so the load below proves the file, not memory, supplies 42.
        cache.setProgress(uri, 7);
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, null);
        assertEquals(42, cache.getItem(uri).progress);

        // onDestroy saves the loaded file; a new service that queues it finds the item again.
        cache.setProgress(uri, 9);
        // onDestroy saves the loaded file with progress 9, and the fresh service reads 9 back
        // after queueing it.
        cache.onDestroy();
        Device.runServices();
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.queueFile("com.valdedor.bara_cache.dat");
        Device.runServices();
        assertEquals(9, next.getItem(uri).progress);
    }

    /**
     * Each screen binds the cache service in onStart, which queues the screen's own cache file
     * (saving the previous screen's), runs its sync task and unbinds in onStop.
     */
    @Test
    public void screensQueueTheirCacheFilesAndSync() throws Exception {
        String[] screens = {"Audio281976", "Audio281978", "Audio288385"};
        for (int s = 0; s < screens.length; s++) {
            // An unchecked cast; each name must be an AndromoActivity subclass or the test fails
            // here.
            Class<? extends AndromoActivity> cls = (Class<? extends AndromoActivity>) Class.forName("com.valdedor.bara." + screens[s]);
            ActivityController<? extends AndromoActivity> screen = Robolectric.buildActivity(cls).setup();
            Device.runServices();
            tasks.runAll();
            List<Intent> loaded = sent(AudioCacheService.BROADCAST_LOADED);
            // Each screen adds one LOADED broadcast, so after screen s there are s + 1, the last
            // naming that screen's file.
            assertEquals(s + 1, loaded.size());
            assertEquals(screens[s] + "_cache.dat", loaded.get(s).getStringExtra(AudioCacheService.EXTRA_FILENAME));
            if (s > 0)
                assertEquals(screens[s - 1] + "_cache.dat", sent(AudioCacheService.BROADCAST_SAVED).get(s - 1).getStringExtra(AudioCacheService.EXTRA_FILENAME));

            // Sync on return to the screen: a downloaded mark without its file is cleared, a
            // queued track is downloaded, a stale PLAYING mark on another track becomes STOPPED.
            Playlist playlist = playlistOf(screen.get());
            // Indexes 0 to 2 require a playlist of at least three items.
            AudioItem queued = playlist.getItem(1), gone = playlist.getItem(0), stale = playlist.getItem(2);
            queued.uri = base + "a.mp3";
            queued.type = AudioItem.Type.REMOTE;
            cache.setStatus(queued.uri, CacheItem.CacheState.QUEUED);
            cache.setDownloaded(gone.uri, true);
            cache.setStatus(stale.uri, CacheItem.CacheState.PLAYING);
            // Two service connections are bound while the screen is started; stop must release
            // both.
            assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
            screen.pause().stop();
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
            // A task whose screen stops before it runs is cancelled and changes nothing.
            screen.restart().resume().pause().stop();
            tasks.runAll();
            Device.idle();
            assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(queued.uri));
            // This time the task runs while the screen is resumed, and runServices lets the queued
            // download finish.
            screen.restart().resume();
            Device.idle();
            tasks.runAll();
            Device.runServices();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(queued.uri));
            assertFalse(cache.isDownloaded(gone.uri));
            assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(stale.uri));
            // Destroyed so the next screen starts with no bound connections left over.
            screen.pause().stop().destroy();
            Device.runServices();
        }
    }

    /** Context groups 11, 12, 18, 13 and 19 reach the cache service in each screen. */
    @Test
    public void contextMenuDrivesTheCache() throws Exception {
        // The same steps run in each screen; each group id selects one cache action on playlist
        // item 1.
        String[] screens = {"Audio281976", "Audio281978", "Audio288385"};
        for (int s = 0; s < screens.length; s++) {
            Class<? extends AndromoActivity> cls = (Class<? extends AndromoActivity>) Class.forName("com.valdedor.bara." + screens[s]);
            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(cls).setup();
            AndromoActivity screen = controller.get();
            Device.runServices();
            AudioItem item = playlistOf(screen).getItem(1);
            // Adding s to the path keeps each screen's uri distinct, so cache state from an
            // earlier screen does not carry over.
            item.uri = base + s + "/a.mp3";
            item.type = AudioItem.Type.REMOTE;

            assertTrue(screen.onContextItemSelected(menuItem(11, 1)));
            Device.runServices();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(item.uri));
            // The default of false means autoplay must be set to true by group 11.
            assertTrue(last(AudioCacheService.BROADCAST_DOWNLOADED).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            String path = cache.getFilePath(item.uri);
            assertTrue(new File(path).exists());

            assertTrue(screen.onContextItemSelected(menuItem(12, 1)));
            Device.runServices();
            Intent reused = last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            assertEquals(item.uri, reused.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            // Group 12 on a cached file answers ALREADY_IN_CACHE with autoplay false.
            assertFalse(reused.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));

            cache.setProgress(item.uri, 30);
            screen.onContextItemSelected(menuItem(18, 1));
            // Group 18 resets the progress of 30 to 0.
            assertEquals(0, cache.getItem(item.uri).progress);

            // Forced to DOWNLOADING so group 13 has a running download to cancel, which shows up
            // as a FileDownloader ACTION_CANCEL intent.
            cache.setStatus(item.uri, CacheItem.CacheState.DOWNLOADING);
            screen.onContextItemSelected(menuItem(13, 1));
            Device.idle();
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(item.uri, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

            // Group 19 deletes through an AsyncTask, hence runAll and idle before the file check.
            screen.onContextItemSelected(menuItem(19, 1));
            tasks.runAll();
            Device.idle();
            assertFalse(new File(path).exists());
            assertEquals(item.uri, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            controller.pause().stop().destroy();
            Device.runServices();
        }
    }

    /**
     * getDeclaredField looks only at the screen's own class, not its superclasses, so each screen
     * class must declare "playlist" itself.
     */
    static Playlist playlistOf(Object screen) throws Exception {
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    /**
     * The newest broadcast of the action; it throws when none was sent.
     */
    Intent last(String action) {
        List<Intent> list = sent(action);
        return list.get(list.size() - 1);
    }

    /**
     * RoboMenuItem's constructor sets the item id, here the playlist index; the group id, set
     * separately, selects the action.
     */
    static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }
}
