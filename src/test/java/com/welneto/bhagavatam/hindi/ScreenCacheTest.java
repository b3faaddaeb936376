/*
 * Runs one set of audio-cache tests against each of twelve Audio1444 screens, passing the suffix
 * to the constructor and loading the screen class by name at launch. A local HTTP server serves
 * the tracks the rows point to and can stall one file partway so that a download stays running.
 * Tests seed the cache index in audio_cache.dat through AudioCacheMap before launching, use
 * RowMenus to drive the menus, then poll AudioCacheService and the saved index until the expected
 * state appears. Each test gets a fresh server in setUp, and tearDown stops it so the next test
 * can bind the port.
 */
package com.welneto.bhagavatam.hindi;

import static com.welneto.bhagavatam.hindi.RowMenus.choose;
import static com.welneto.bhagavatam.hindi.RowMenus.item;
import static com.welneto.bhagavatam.hindi.RowMenus.offers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The audio cache on each screen: the context menu's Download, Play now, Cancel download, Delete
 * download and Replay through AudioCacheService and FileDownloader, the cache index kept in
 * audio_cache.dat with the screen's old cache file merged into it, and the list's menus following
 * the cache.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest
{
    /**
     * Each suffix completes a class name, so "41" launches Audio144441; 45 is not in the list.
     */
    private static final String[] SCREENS = { "41", "42", "43", "44", "46", "47", "48", "49", "50", "51", "52", "53" };

    /**
     * The name pattern puts the suffix into each run's name, for example Audio144441 for "41".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio1444{0}")
    public static Collection<Object[]> screens()
    {
        // Each parameter set is a one-element array, matching the single String the constructor
        // takes.
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : SCREENS) {
            screens.add(new Object[] { screen });
        }
        return screens;
    }

    /**
     * Selects both the screen class to launch and the name of that screen's old cache file,
     * Audio1444<number>_cache.dat.
     */
    private final String number;
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaHost media;
    private AppHost host;
    /**
     * Taken from the host before any screen launches; the tests poll it for cache state.
     */
    private AudioCacheService cache;

    public ScreenCacheTest(String number)
    {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception
    {
        // A new server for each test, so its latches and held name start fresh.
        media = new MediaHost();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        // Releases any held body before stopping, so a stalled handler thread does not wait out
        // its 15 seconds.
        media.stop();
    }

    private ActivityController<? extends Activity> launch() throws Exception
    {
        // asSubclass fails at once if the named class is not an Activity.
        ActivityController<? extends Activity> controller = host.launch(
                Class.forName("com.welneto.bhagavatam.hindi.Audio1444" + number).asSubclass(Activity.class));
        final Activity screen = controller.get();
        // Waits up to 10000 ms for the six rows, which load after launch.
        assertTrue(host.runUntil(() -> RowMenus.rowCount(screen) == 6, 10000));
        return controller;
    }

    private Activity open() throws Exception
    {
        return launch().get();
    }

    /**
     * The bytes the server sends for this name, read straight from disk.
     */
    private static byte[] media(String name) throws Exception
    {
        return Files.readAllBytes(new File(MediaHost.DIR, name).toPath());
    }

    /** The cache index as the saver wrote it. */
    private AudioCacheMap savedIndex()
    {
        // A failed load leaves the empty index, so isCached answers false until the file exists.
        // Callers therefore poll this.
        AudioCacheMap index = new AudioCacheMap(null);
        try {
            index.load(app, "audio_cache.dat");
        } catch (Exception e) {
            // Not written yet
        }
        return index;
    }

    /** A file of the cache directory, for entries of a cache file written before the launch. */
    private File cachedFile(String name, boolean present) throws Exception
    {
        // Seeded index entries point into the directory that AudioCacheMap.EMPTY reports; with
        // present false, only the path is returned.
        File file = new File(AudioCacheMap.EMPTY.getDirectory(), name);
        if (present) {
            file.getParentFile().mkdirs();
            // Any file written here holds track1.wav's bytes whatever its name.
            Files.write(file.toPath(), media("track1.wav"));
        }
        return file;
    }

    @Test
    public void downloadCachesTheTrackAndSavesTheIndex() throws Exception
    {
        Activity screen = open();
        // Only remote files are downloadable: not the asset, not the live stream
        assertFalse(offers(screen, 0, R.string.audio_context_menu_download));
        assertFalse(offers(screen, 5, R.string.audio_context_menu_download));
        // Before any download, row 1 offers no delete entry.
        assertFalse(offers(screen, 1, R.string.audio_context_menu_delete_track));
        final String uri = item(screen, 1).uri;

        // The file enters the cache first, and the saved index may be written later.
        choose(screen, 1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.isInCache(uri), 10000));
        assertArrayEquals(media("track1.wav"), Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(offers(screen, 1, R.string.audio_context_menu_delete_track));
        // The index is polled separately and must record the same path the service reports.
        assertTrue(host.runUntil(() -> savedIndex().isCached(uri), 10000));
        assertEquals(cache.getFilePath(uri), savedIndex().getFilePath(uri));
    }

    @Test
    public void playNowDownloadsThenPlaysTheCachedFile() throws Exception
    {
        Activity screen = open();
        final String uri = item(screen, 2).uri;
        final AudioService audio = host.service(AudioService.class);

        // Play now must end with row 2 playing from the cached copy rather than a stream, with the
        // track already cached by the time playback reports its uri.
        choose(screen, 2, R.string.audio_context_menu_play_now);
        assertTrue(host.runUntil(() -> audio.isPlaying() && uri.equals(audio.getCurrentItem().uri), 10000));
        assertTrue(cache.isInCache(uri));
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownloadAndDropsAQueuedOne() throws Exception
    {
        Activity screen = open();
        final String uri = item(screen, 2).uri;
        final String queued = item(screen, 1).uri;
        // Holds track2.wav after its first 1000 bytes, so row 2's download stays unfinished until
        // release.
        media.hold("track2.wav");

        choose(screen, 2, R.string.audio_context_menu_download);
        // Waits for both the partial body and the DOWNLOADING state, so that the cancel hits a
        // running transfer.
        assertTrue(host.runUntil(() -> media.bodyStarted.getCount() == 0
                && cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING, 10000));
        // A second download waits as QUEUED while row 2's transfer is stalled.
        choose(screen, 1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> cache.getItem(queued).state == CacheItem.CacheState.QUEUED, 10000));
        // The queued download is cancelled first, then the running one.
        choose(screen, 1, R.string.audio_context_menu_cancel_download);
        choose(screen, 2, R.string.audio_context_menu_cancel_download);
        // After 100 ms the body is released so the stalled transfer can end. The cancelled
        // download must still leave nothing cached.
        host.run(100);
        media.release.countDown();

        // Each cancelled uri must end CANCELLED, with no cache entry and no file at the path the
        // service would have used.
        for (String cancelled : new String[] { uri, queued }) {
            assertTrue(host.runUntil(() -> cache.getItem(cancelled).state == CacheItem.CacheState.CANCELLED, 10000));
            assertFalse(cache.isInCache(cancelled));
            assertFalse(new File(cache.getFilePath(cancelled)).exists());
        }
        assertFalse(offers(screen, 2, R.string.audio_context_menu_cancel_download));
        assertFalse(offers(screen, 2, R.string.audio_context_menu_delete_track));
    }

    @Test
    public void deleteDownloadRemovesTheCachedFile() throws Exception
    {
        // The uri that the assert after launch expects on row 1.
        String uri = "http://localhost:8765/media/track1.wav";
        File file = cachedFile("track1.wav", true);
        // Seeds a finished download: flag set, status DOWNLOADED and a file on disk, so that the
        // screen starts with row 1 cached.
        AudioCacheMap index = new AudioCacheMap(null);
        index.setFlag(uri, true);
        index.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        index.setFilePath(uri, file.getPath());
        index.save(app, "audio_cache.dat");

        Activity screen = open();
        assertEquals(uri, item(screen, 1).uri);
        assertTrue(host.runUntil(() -> cache.isInCache(uri), 10000));
        choose(screen, 1, R.string.audio_context_menu_delete_track);

        // Delete must clear both the cache entry and the file itself.
        assertTrue(host.runUntil(() -> !cache.isInCache(uri) && !file.exists(), 10000));
        assertFalse(offers(screen, 1, R.string.audio_context_menu_delete_track));
    }

    @Test
    public void replayRewindsTheCurrentTrackAndClearsTheStoredPosition() throws Exception
    {
        String uri = "http://localhost:8765/media/track1.wav";
        String other = "http://localhost:8765/media/track2.wav";
        AudioCacheMap index = new AudioCacheMap(null);
        // Both tracks start with a stored progress of 12345.
        index.setProgress(uri, 12345);
        index.setProgress(other, 12345);
        index.save(app, "audio_cache.dat");

        Activity screen = open();
        final AudioService audio = host.service(AudioService.class);
        // Waits for the saved index to reach the service before playback starts.
        assertTrue(host.runUntil(() -> cache.getItem(uri).progress == 12345, 10000));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A plain click on row 1 starts its track.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(host.runUntil(() -> audio.isPlaying() && uri.equals(audio.getCurrentItem().uri), 10000));
        // Ten seconds of main-looper time move the position to 10000 or more, so a rewind is
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(audio.getCurrentPosition() >= 10000);

        // Replay on the playing row must bring the position back under 1000 and set its stored
        // progress to 0.
        choose(screen, 1, R.string.audio_context_menu_replay);
        host.run(100);
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(uri).progress);

        // On a row that is not playing, only its stored position is cleared
        choose(screen, 2, R.string.audio_context_menu_replay);
        host.run(100);
        assertEquals(0, cache.getItem(other).progress);
        // Row 1 keeps playing after row 2's replay.
        assertTrue(audio.isPlaying() && uri.equals(audio.getCurrentItem().uri));
    }

    @Test
    public void screensOldCacheFileIsMergedIntoTheIndex() throws Exception
    {
        String kept = "http://localhost:8765/media/track1.wav";
        String old = "http://localhost:8765/media/track2.wav";
        // The main index records track1, and a file named after the screen records track2; each
        // has a file on disk.
        AudioCacheMap index = new AudioCacheMap(null);
        index.setFlag(kept, true);
        index.setFilePath(kept, cachedFile("track1.wav", true).getPath());
        index.save(app, "audio_cache.dat");
        AudioCacheMap oldIndex = new AudioCacheMap(null);
        oldIndex.setFlag(old, true);
        oldIndex.setFilePath(old, cachedFile("track2.wav", true).getPath());
        oldIndex.save(app, "Audio1444" + number + "_cache.dat");

        Activity screen = open();
        // Both uris being cached, with delete offered on rows 1 and 2, shows that the old file's
        // entries were merged.
        assertTrue(host.runUntil(() -> cache.isInCache(kept) && cache.isInCache(old), 10000));
        assertTrue(offers(screen, 1, R.string.audio_context_menu_delete_track));
        assertTrue(offers(screen, 2, R.string.audio_context_menu_delete_track));
        File oldFile = app.getFileStreamPath("Audio1444" + number + "_cache.dat");
        // After the merge, the screen's old cache file is removed.
        assertTrue(host.runUntil(() -> !oldFile.exists(), 10000));
    }

    @Test
    public void theCacheFollowsTheFilesOnceTheIndexLoadsAndOnReturningToTheScreen() throws Exception
    {
        // Chapter 1 is recorded as cached but its file is gone; Chapter 2's download finished
        // but was not recorded as cached
        String gone = "http://localhost:8765/media/track1.wav";
        String present = "http://localhost:8765/media/track2.wav";
        AudioCacheMap index = new AudioCacheMap(null);
        index.setFlag(gone, true);
        index.setStatus(gone, CacheItem.CacheState.DOWNLOADED);
        // With present false, only the path is built and no file is written.
        index.setFilePath(gone, cachedFile("track1.wav", false).getPath());
        index.setStatus(present, CacheItem.CacheState.DOWNLOADED);
        index.setFilePath(present, cachedFile("track2.wav", true).getPath());
        index.save(app, "audio_cache.dat");

        // Once the index has loaded, the record whose file is gone is not cached
        ActivityController<? extends Activity> controller = launch();
        Activity screen = controller.get();
        // hasItem shows that the index has loaded, which makes the isInCache false that follows
        // meaningful.
        assertTrue(host.runUntil(() -> cache.hasItem(gone), 10000));
        assertFalse(cache.isInCache(gone));
        assertFalse(offers(screen, 1, R.string.audio_context_menu_delete_track));

        // The finished download is marked when the screen binds the cache again: the user leaves
        // it and returns
        controller.pause().stop();
        // Lets the stop settle for 100 ms before the same activity is restarted and resumed.
        host.run(100);
        controller.restart().start().resume();
        assertTrue(host.runUntil(() -> cache.isInCache(present), 10000));
        assertFalse(cache.isInCache(gone));
        assertTrue(offers(screen, 2, R.string.audio_context_menu_delete_track));
    }

    /**
     * The media host on port 8765, where the screens' tracks are: serves stubs/media, and holds
     * back the body of one file after its first part until released.
     */
    static final class MediaHost
    {
        /**
         * Files come from stubs/media under basedir, or under the working directory when basedir
         * is unset.
         */
        static final File DIR = new File(System.getProperty("basedir", "."), "stubs/media");

        /**
         * Each latch opens once: bodyStarted after the held file's first part, and release when
         * the test lets the rest go.
         */
        final CountDownLatch bodyStarted = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer server;
        /**
         * Volatile because the test thread sets it while server threads read it.
         */
        private volatile String held;

        MediaHost() throws Exception
        {
            server = bind();
            // A cached pool gives each request its own thread, so one stalled response does not
            // block the others.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/media/", exchange -> {
                // A name with a slash, or one with no regular file in DIR, gets a 404 with no
                // body, so only files directly in DIR are served.
                String name = exchange.getRequestURI().getPath().substring("/media/".length());
                File file = new File(DIR, name);
                if (name.contains("/") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                // .m3u files are sent as audio/x-mpegurl and all others as audio/wav.
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav");
                // The full length is declared up front, so a held response is left mid-body rather
                // than ending early.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // The held file sends 1000 bytes, flushes, signals bodyStarted, then waits up to
                // 15 seconds for release before sending the rest; the file must be longer than
                // 1000 bytes.
                if (name.equals(held)) {
                    out.write(body, 0, 1000);
                    out.flush();
                    bodyStarted.countDown();
                    try {
                        release.await(15, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag set and still sends the rest of the body.
                        Thread.currentThread().interrupt();
                    }
                    out.write(body, 1000, body.length - 1000);
                } else {
                    out.write(body);
                }
                out.close();
            });
            server.start();
        }

        /** Waits while another run holds the port. */
        private static HttpServer bind() throws Exception
        {
            long deadline = System.currentTimeMillis() + 120000;
            while (true) {
                try {
                    return HttpServer.create(new InetSocketAddress("127.0.0.1", MediaServerRule.PORT), 0);
                } catch (BindException e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
        }

        void hold(String name)
        {
            // Takes effect for the next request with this name, because the handler reads it on
            // each request.
            held = name;
        }

        void stop()
        {
            // Counting release down first frees any waiting handler before the server stops.
            release.countDown();
            server.stop(0);
        }
    }
}
