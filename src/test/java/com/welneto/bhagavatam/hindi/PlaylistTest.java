/*
 * Tests Playlist's play-order rules and PlaylistExpander's handling of remote m3u files against a
 * local HTTP server that is started before each test and stopped after it. The server has two
 * contexts. One serves a fixed m3u playlist. The other counts down requested when a request
 * arrives, then holds its response until release is counted down or ten seconds pass. That hold
 * lets a test cancel an expansion while its request is still open.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The play order that AudioService and the screens move through, and the expander's remote
 * playlist files, served here by a test server of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private HttpServer server;
    private String base;
    /**
     * One-shot latches shared with the slow handler: requested opens once its request arrives, and
     * release lets it answer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException
    {
        // Port 0 makes the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/canto.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // The entries are a relative path with a title, a parent-relative path with no
                // EXTINF line, and an absolute URL. The test expects the first two to resolve
                // against the playlist's own URL.
                byte[] body = ("#EXTM3U\n#EXTINF:-1,First\na.mp3\n../more/b.mp3\n#EXTINF:-1,Third\n"
                        + "http://example.org/c.mp3\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.createContext("/slow.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                requested.countDown();
                try {
                    // The wait is capped at ten seconds so a test that never releases cannot hold
                    // the handler thread indefinitely.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                // A length of -1 sends a response with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        // Released before stopping, so a handler that is still waiting answers at once instead of
        // after its ten-second wait.
        release.countDown();
        server.stop(0);
    }

    /** A playlist of n local files, as a manager's expander builds it. */
    private static Playlist playlistOf(int n)
    {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "file";
        }
        // The folder argument "Audio144441/list" yields folder "Audio144441", as the m3u test
        // checks.
        return new Playlist.PlaylistExpander("id", "Audio144441/list").expand(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = playlistOf(3);
        // A fresh playlist's first automatic advance lands on index 0, and previous at index 0
        // stays there when repeat is off.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // With repeat off, advancing from the last track fails and keeps the index.
        assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track on an automatic advance, but a manual advance still
        // moves on and fails only at the end.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advancing goes from 2 to 0, and previous goes from 0 back to
        // 2.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne()
    {
        Playlist playlist = playlistOf(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        StringBuilder order = new StringBuilder();
        // Every advance must land on a track not yet played. With 20 tracks and 7 current, 19
        // advances succeed before advance returns false.
        while (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            order.append(playlist.getCurrentIndex()).append(' ');
        }
        assertEquals(20, played.size());
        // Rejects the unshuffled order that follows track 7.
        assertFalse(order.toString().equals("8 9 10 11 12 13 14 15 16 17 18 19 "));
        // Nineteen previous steps walk back through the shuffled order to its start, which must be
        // the track that was current when shuffling.
        for (int i = 0; i < 19; i++) {
            playlist.previous();
        }
        assertEquals(7, playlist.getCurrentIndex());
    }

    @Test
    public void anM3uFileIsListedInItsPlaceAndAnUnreachableOneFailsTheExpansion()
    {
        Playlist playlist = new Playlist.PlaylistExpander("id", "Audio144441/list")
                .expand(new String[] { "intro.wav", base + "/audio/canto.m3u" }, new String[] { "Intro", "Canto" },
                        new String[] { "d1", "d2" }, new String[] { "asset", "playlist" })
                .build();
        // Trace: one asset entry plus the three m3u entries gives 4 items.
        assertEquals(4, playlist.size());
        assertEquals("Audio144441", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(base + "/audio/a.mp3", playlist.getUrl(1));
        assertEquals("First", playlist.getItem(1).title);
        assertEquals(base + "/more/b.mp3", playlist.getUrl(2));
        // With no EXTINF line, the title is the file name from the URL.
        assertEquals("b.mp3", playlist.getItem(2).title);
        assertEquals("http://example.org/c.mp3", playlist.getUrl(3));
        assertEquals("d2", playlist.getItem(3).description);
        assertTrue(playlist.getItem(3).isCacheable());

        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio144441_track_types,
                R.array.Audio144441_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio144441_track_titles,
                R.array.Audio144441_track_files));

        // The server answers 404 for an unregistered path, and that makes build return null just
        // as an unreachable port does.
        assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[] { base + "/missing.m3u" },
                new String[] { "t" }, new String[] { "d" }, new String[] { "playlist" }).build());
        assertNull(new Playlist.PlaylistExpander("id", "t").expand(new String[] { closedPortUrl() },
                new String[] { "t" }, new String[] { "d" }, new String[] { "playlist" }).build());
    }

    private static String closedPortUrl()
    {
        // Binding port 0 and closing the socket at once yields a port that nothing is listening
        // on.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return "http://127.0.0.1:" + port + "/canto.m3u";
    }

    @Test
    public void anExpansionIsCancelledFromAnotherThread() throws Exception
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // An expander reports pending before expand is called.
        assertTrue(expander.isPending());
        Thread worker = new Thread() {
            @Override
            public void run()
            {
                expander.expand(new String[] { base + "/slow.m3u" }, new String[] { "t" }, new String[] { "d" },
                        new String[] { "playlist" });
            }
        };
        worker.start();
        // Waiting for the request to reach the server makes cancel land while expand is blocked on
        // the connection.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());

        expander.cancel();
        // The server still holds its response, so the worker finishing within five seconds shows
        // that cancel ended expand early.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning() || expander.isPending());
        // After cancellation, build returns null.
        assertNull(expander.build());
    }
}
