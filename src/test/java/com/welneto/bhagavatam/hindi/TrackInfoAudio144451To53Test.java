package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * S5 on screens 51 to 53: the context menu's Track info for a live stream (status lines, a failed
 * lookup recorded and not repeated), for a file track (its tags), and the toast when there is
 * nothing to look up.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAudio144451To53Test
{
    private HttpServer server;
    private HttpServer badServer;
    private final AtomicInteger badLookups = new AtomicInteger();
    private String goodStream;
    private String badStream;

    @Before
    public void setUp() throws Exception
    {
        AppHost.resetProcess();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,7,100,2,128,Canto song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badServer.createContext("/", exchange -> {
            badLookups.incrementAndGet();
            byte[] body = "<html>no status here</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        badServer.start();
        goodStream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        badStream = "http://127.0.0.1:" + badServer.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        badServer.stop(0);
    }

    // Held here as the system holds running services: the binders reach them only weakly.
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private <T extends Activity> T open(Class<T> screen)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        audioCacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audioService.onBind(start));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), audioCacheService.onBind(cache));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screen.getName());
        return Robolectric.buildActivity(screen, launcher).setup().get();
    }

    private static void await(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static AudioItem live(String uri)
    {
        return new AudioItem(uri, "Live", "Live katha", AudioItem.Source.LIVE_STREAM);
    }

    private static String file(String tagTitle)
    {
        String uri = "http://127.0.0.1:1/media/" + tagTitle + ".wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, tagTitle);
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vyasa");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Canto");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        return uri;
    }

    @Test
    public void trackInfoOnAudio144451() throws Exception
    {
        final Audio144451 screen = open(Audio144451.class);
        screen.pendingTrackInfoItem = live(goodStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Canto song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));

        screen.showingTrackInfo = false;
        screen.pendingTrackInfoItem = live(badStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals(badStream, screen.lastBadHtml);
        assertEquals("", screen.trackInfoShoutcast);
        screen.showingTrackInfo = false;
        screen.pendingTrackInfoItem = live(badStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals(1, badLookups.get());

        screen.showingTrackInfo = false;
        screen.pendingTrackInfoItem = new AudioItem(file("Tag title"), "Item", "", AudioItem.Source.FILE);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Vyasa|Canto|1999", screen.trackInfoArtist + "|" + screen.trackInfoAlbum + "|" + screen.trackInfoYear);

        screen.showDialog(3);
        await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoOnAudio144452() throws Exception
    {
        final Audio144452 screen = open(Audio144452.class);
        screen.pendingItem = live(goodStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Canto song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));

        screen.showingTrackInfo = false;
        screen.pendingItem = live(badStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals(badStream, screen.lastBadHtml);
        screen.showingTrackInfo = false;
        screen.pendingItem = live(badStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals(1, badLookups.get());

        screen.showingTrackInfo = false;
        screen.pendingItem = new AudioItem(file("Tag title"), "Item", "", AudioItem.Source.FILE);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Tag title|Vyasa|Canto|1999", screen.trackInfoTitle + "|" + screen.trackInfoArtist + "|"
                + screen.trackInfoAlbum + "|" + screen.trackInfoYear);

        screen.showDialog(3);
        await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoOnAudio144453() throws Exception
    {
        final Audio144453 screen = open(Audio144453.class);
        screen.pendingItem = live(goodStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Canto song", screen.infoTitle);
        assertTrue(screen.infoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));

        screen.showingTrackInfo = false;
        screen.pendingItem = live(badStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals(badStream, screen.lastHtml);
        screen.showingTrackInfo = false;
        screen.pendingItem = live(badStream);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals(1, badLookups.get());

        screen.showingTrackInfo = false;
        screen.pendingItem = new AudioItem(file("Tag title"), "Item", "", AudioItem.Source.FILE);
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Vyasa|Canto|1999", screen.infoArtist + "|" + screen.infoAlbum + "|" + screen.infoYear);

        screen.showDialog(3);
        await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
