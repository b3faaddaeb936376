/*
 * Tests the cache services by starting each through Robolectric and waiting for its local
 * broadcasts on a shared Recorder, while a local HTTP server from CacheTestSupport answers the
 * downloads. Before each test, the process is reset through AppHost, external storage is marked
 * mounted, and one recorder is registered for every saver, loader, updater, cache and downloader
 * broadcast, so a test can await any of them in turn. Started services do not run by themselves: a
 * test takes the next started intent from the shadow application and passes it to a service's
 * onStartCommand by hand, which fixes the order of the work. Tests that use the audio_cache.dat
 * index clear it from AudioCacheService at the end so that the next test does not see it.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The audio cache on the service side: the cache index kept through the loader and saver, a
 * screen's old cache file merged into it, downloads through AudioCacheService and FileDownloader
 * (also one asked for before a cache is selected), playing a file already cached, and a cancelled
 * or refused download.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * P is the prefix of every action and extra name used here. FILENAME is the extra that carries
     * a cache file name, both in requests and in the broadcasts that answer them.
     */
    private static final String P = "com.welneto.bhagavatam.hindi.";
    private static final String FILENAME = P + "extra.FILENAME";

    private Application app;
    private CacheTestSupport.Recorder recorder;
    private CacheTestSupport.TestServer server;

    @Before
    public void setUp() throws Exception
    {
        // Called first, before any service or receiver of this test is built.
        AppHost.resetProcess();
        app = RuntimeEnvironment.getApplication();
        // Set before any service is created, so that any code that reads the storage state sees it
        // as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All nine actions are registered up front. await removes the intent it matches, so each
        // broadcast is used once, and a later await on the same action waits for a new one.
        recorder = new CacheTestSupport.Recorder(app,
                P + "AudioCacheSaver.broadcast.SAVED", P + "AudioCacheLoader.broadcast.LOADED",
                P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", P + "AudioCacheLoader.broadcast.ERROR",
                P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCache.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED",
                P + "FileDownloader.broadcast.ERROR");
        // Each test gets its own server on a free port. tearDown stops it and releases any
        // /slow.wav response that is still held.
        server = new CacheTestSupport.TestServer();
    }

    @After
    public void tearDown()
    {
        // stop counts down release before it shuts the server, so a handler that is blocked on
        // /slow.wav can finish.
        server.stop();
    }

    @Test
    public void cacheIndexRoundTripsThroughSaverAndLoader() throws Exception
    {
        File aFile = cachedFile("a.wav");
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFlag("http://host/a.wav", true);
        saved.setFilePath("http://host/a.wav", aFile.getPath());
        saved.setFlag("http://host/gone.wav", true);
        saved.setFilePath("http://host/gone.wav", "/cache/gone.wav");
        saved.setStatus("http://host/a.wav", CacheItem.CacheState.DOWNLOADED);
        saved.setProgress("http://host/a.wav", 1234);
        // b.wav gets only a status, with no flag or path, to show that a queued state is kept
        // without the item counting as cached.
        saved.setStatus("http://host/b.wav", CacheItem.CacheState.QUEUED);
        // The saver receives only a file name, so the index must be put into AudioCacheService
        // under that name before the saver starts.
        AudioCacheService.putCacheMap("audio_cache.dat", saved);

        // startCommand calls onStartCommand on the built service with flags 0 and start id 1.
        Robolectric.buildService(AudioCacheSaver.class,
                new Intent().putExtra(FILENAME, "audio_cache.dat")).create().startCommand(0, 1);
        assertEquals("audio_cache.dat", recorder.await(P + "AudioCacheSaver.broadcast.SAVED").getStringExtra(FILENAME));

        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // One loader is kept and called directly three times, with start ids 1, 2 and 3.
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        loader.onStartCommand(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "audio_cache.dat"), 0, 1);
        recorder.await(P + "AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        // A different object shows that the map was rebuilt from the file and is not the one that
        // was saved.
        assertNotSame(saved, loaded);
        CacheItem a = loaded.getItem("http://host/a.wav");
        assertTrue(a.pinned);
        assertEquals(aFile.getPath(), a.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(1234, a.progress);
        // b.wav is not cached, yet its QUEUED status survives the round trip.
        assertFalse(loaded.isCached("http://host/b.wav"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://host/b.wav"));
        // A record marked cached whose file is gone is loaded as not cached
        assertFalse(loaded.isCached("http://host/gone.wav"));

        // A missing file and a file that is not a cache index
        loader.onStartCommand(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "none.dat"), 0, 2);
        // A name with no file behind it is answered with FILE_NOT_FOUND, and the broadcast carries
        // that name.
        assertEquals("none.dat", recorder.await(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(FILENAME));
        // Writes non-JSON bytes into the app's private files. Mode 0 is MODE_PRIVATE.
        FileOutputStream out = app.openFileOutput("bad.dat", 0);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        loader.onStartCommand(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "bad.dat"), 0, 3);
        // A file that exists but cannot be parsed is answered with ERROR, not FILE_NOT_FOUND.
        assertEquals("bad.dat", recorder.await(P + "AudioCacheLoader.broadcast.ERROR").getStringExtra(FILENAME));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void screensOldCacheFileIsMergedIntoTheCacheAndDeleted() throws Exception
    {
        // The old index holds one cached record whose file exists, so the merged record can count
        // as cached.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag("http://host/old.wav", true);
        String oldPath = cachedFile("old.wav").getPath();
        old.setFilePath("http://host/old.wav", oldPath);
        // Saved into the app's files under the screen's old cache name.
        old.save(app, "Audio144441_cache.dat");

        // What a screen does once it is bound to the cache service
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Both calls start the loader, once for the selected index and once for the old file. The
        // two getNextStartedService calls below run those starts by hand, in the order they were
        // queued.
        service.selectCache("audio_cache.dat");
        service.mergeAndDelete("Audio144441_cache.dat");
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        loader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        loader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        // The LOADED broadcast names the merged file, not the selected index.
        assertEquals("Audio144441_cache.dat", recorder.await(P + "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        // The merged record is now visible through the service, with the path it had in the old
        // file.
        assertTrue(service.isInCache("http://host/old.wav"));
        assertEquals(oldPath, service.getFilePath("http://host/old.wav"));
        File oldFile = app.getFileStreamPath("Audio144441_cache.dat");
        // The old file may still exist when LOADED arrives. The loop idles the main looper and
        // sleeps 10 ms, at most 500 times (about five seconds), until the file is gone.
        for (int i = 0; i < 500 && oldFile.exists(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(oldFile.exists());
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** A file of a downloaded track, so that its record loads as cached. */
    private File cachedFile(String name) throws Exception
    {
        // The file is empty. createNewFile leaves a file that already exists as it is.
        File file = new File(app.getCacheDir(), name);
        file.createNewFile();
        return file;
    }

    @Test
    public void updaterRecordsADownloadInItsCacheFile() throws Exception
    {
        String cPath = cachedFile("c.wav").getPath();
        // A PendingIntent for AudioService's play action, with request code 1. The updater is
        // expected to hand it back in its SAVED broadcast.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(P + "audio.action.PLAY", null, app, AudioService.class), 0);
        // The updater gets the target cache file, the URL key, the local path and the autoplay
        // data, all as extras.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Audio144442_cache.dat")
                .putExtra(P + "extra.KEY", "http://host/c.wav")
                .putExtra(P + "extra.PATH", cPath)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);

        // SAVED echoes the key, the path and both autoplay extras.
        Intent saved = recorder.await(P + "AudioCacheUpdater.broadcast.SAVED");
        assertEquals("http://host/c.wav", saved.getStringExtra(P + "extra.KEY"));
        assertEquals(cPath, saved.getStringExtra(P + "extra.PATH"));
        assertTrue(saved.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(play, saved.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        // The file is read into a new map to show that the record was written to disk and not only
        // held in memory.
        AudioCacheMap file = new AudioCacheMap(null);
        file.load(app, "Audio144442_cache.dat");
        assertTrue(file.isCached("http://host/c.wav"));
        assertEquals(cPath, file.getFilePath("http://host/c.wav"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, file.getStatus("http://host/c.wav"));
    }

    @Test
    public void downloadCachesTheFileAndACachedFileIsPlayedAtOnce() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String url = server.url("/track.wav");

        assertTrue(service.download(url, false, false, null));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Intent downloaded = recorder.await(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        // The server keeps the Accept header of the latest request, so this shows that the
        // download asked for audio.
        assertEquals("audio/*", server.acceptHeader);
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        File file = new File(service.getFilePath(url));
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The saved file must match AUDIO byte for byte: 3000 bytes, with byte i set to i mod 256.
        assertArrayEquals(CacheTestSupport.TestServer.AUDIO, Files.readAllBytes(file.toPath()));
        // Once no download is left, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Play now on the cached track: AudioService is asked to play, and no download is left open
        Intent playIntent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        PendingIntent play = PendingIntent.getService(app, 2, playIntent, 0);
        // The same URL is asked for again, now with the third argument true and a PendingIntent.
        // The item is already cached, so the play intent is started at once instead of a new
        // download.
        assertTrue(service.download(url, false, true, play));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadAskedForBeforeACacheIsSelectedIsKeptInTheSelectedCache() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String url = server.url("/track.wav");

        // The download is asked for before any cache is selected, and it runs only after
        // selectCache.
        assertTrue(service.download(url, false, false, null));
        service.selectCache("audio_cache.dat");
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        recorder.await(P + "AudioCache.broadcast.DOWNLOADED");
        // The record is found through the service after the download, so it was kept in the index
        // chosen later.
        assertTrue(service.isInCache(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadEndsCancelledAndTheNextOneStillRuns() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String slow = server.url("/slow.wav");

        // /slow.wav sends 1000 bytes and then holds the rest until release is counted down.
        service.download(slow, false, false, null);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The wait ends once the server has flushed its first 1000 bytes, so the cancel arrives in
        // the middle of the download.
        assertTrue(server.bodyStarted.await(15, java.util.concurrent.TimeUnit.SECONDS));
        service.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Released after the cancel, so the remaining 2000 bytes reach a download that has already
        // been cancelled.
        server.release.countDown();
        recorder.await(P + "FileDownloader.broadcast.CANCELLED");

        // The downloader goes on with the next request, past the queued copy of the cancel
        String url = server.url("/track.wav");
        service.download(url, false, false, null);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        recorder.await(P + "AudioCache.broadcast.DOWNLOADED");

        // Zero means neither the queued copy of the cancel nor the new download sent a second
        // CANCELLED or an ERROR.
        assertEquals(0, recorder.count(P + "FileDownloader.broadcast.CANCELLED"));
        assertEquals(0, recorder.count(P + "FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
        // A cancelled download leaves no partial file at its path.
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertTrue(service.isInCache(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInErrorWithNoFile() throws Exception
    {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // startId gives each loop its own file (refused0, refused1) and a rising start id.
        int startId = 0;
        // /missing.wav answers 404. /page.html answers 200 with text/html, which the request lists
        // as unacceptable.
        for (String path : Arrays.asList("/missing.wav", "/page.html")) {
            File file = new File(app.getCacheDir(), "refused" + startId);
            Intent intent = new Intent(app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", server.url(path))
                    .putExtra(P + "extra.TO_PATH", file.getPath())
                    .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                    .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
            downloader.onStartCommand(intent, 0, ++startId);
            // Each round awaits its own ERROR, because await removed the previous one.
            Intent error = recorder.await(P + "FileDownloader.broadcast.ERROR");
            assertEquals(server.url(path), error.getStringExtra(P + "extra.FROM_URI"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            // Neither refusal leaves a file at the target path.
            assertFalse(file.exists());
        }
    }
}
