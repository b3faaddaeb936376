/*
 * Runs each of the twelve screens listed by screens() through Share and Track info under
 * Robolectric. open() launches the screen named by the parameter through an AppHost and waits for
 * its six rows. row, rowText, option and contextItem drive the list, the toolbar and the row
 * context menus. sharedText reads the started ACTION_SEND intent. trackInfo waits for the info
 * dialog to replace the progress dialog, and shown reads the info dialog's six fields. The host is
 * created on the first open and kept for later opens in the same test, while controller and screen
 * change with every launch.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Share and Track info on each screen: Share from the options menu and the context menu, and the
 * context menu's Track info for an asset track, a file track and the live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenShareAndTrackInfoTest
{
    @ClassRule
    public static final MediaServerRule MEDIA_SERVER = new MediaServerRule();

    /**
     * The assertions expect row 1 to play TRACK1 and row 5 to be the STREAM live entry on every
     * screen.
     */
    private static final String TRACK1 = "http://localhost:8765/media/track1.wav";
    private static final String STREAM = "http://localhost:8765/live";
    /** The screens that start their first track on a fresh launch. */
    private static final List<String> AUTOPLAY = Arrays.asList("Audio144441", "Audio144442", "Audio144443",
            "Audio144444", "Audio144446", "Audio144447", "Audio144448", "Audio144449", "Audio144451", "Audio144452",
            "Audio144453");
    /** The screens whose info dialog shows a track's title tag; the others show its playlist title. */
    private static final List<String> TAG_TITLE = Arrays.asList("Audio144441", "Audio144444", "Audio144452");
    /**
     * Used to join the expected lines of the stream dialog, so the expected text matches the
     * platform's separator.
     */
    private static final String NL = System.lineSeparator();

    /**
     * The name pattern labels each run with its screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        // Twelve suffixes with 45 absent; each becomes a class name that open() resolves in this
        // test's package.
        for (String number : "41 42 43 44 46 47 48 49 50 51 52 53".split(" ")) {
            screens.add(new Object[] { "Audio1444" + number });
        }
        return screens;
    }

    private final String name;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenShareAndTrackInfoTest(String name)
    {
        this.name = name;
    }

    @After
    public void tearDown()
    {
        // Clears the file descriptor transform that the asset test installs, so it does not carry
        // into later runs.
        DataSource.reset();
    }

    @Test
    public void shareSendsWhatIsListenedTo()
    {
        open();
        String first = rowText(0, R.id.row_title);
        // Nothing chosen yet: the first track where the screen starts it, else the app's name
        option(R.id.share);
        // For example, Audio144450 is not in AUTOPLAY, so before any choice its share text wraps
        // the app's name; on Audio144441 it wraps row 0's title.
        assertEquals(listeningTo(AUTOPLAY.contains(name) ? first : screen.getString(R.string.app_name)), sharedText());

        // The context menu's Share names the row it was opened on, whatever is playing; for the
        // live row, the title and URI are joined by a space.
        contextItem(0, R.string.audio_context_menu_share);
        assertEquals(listeningTo(first), sharedText());
        contextItem(5, R.string.audio_context_menu_share);
        assertEquals(listeningTo("Live katha " + STREAM), sharedText());

        // Playback starts asynchronously, so the test polls for up to 5000 ms until the service's
        // current item is TRACK1; only then does the options Share name "Chapter 1" and its URI.
        row(1).performClick();
        AudioService service = host.service(AudioService.class);
        assertTrue(host.runUntil(() -> service.hasTrack() && TRACK1.equals(service.getCurrentItem().uri), 5000));
        option(R.id.share);
        assertEquals(listeningTo("Chapter 1 " + TRACK1), sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack()
    {
        // Asset tracks reach the retriever as file descriptors; this test opens only one
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file descriptor the retriever opens maps to the key "asset", and tag registers the
        // four tags under that same key.
        tag("asset");
        open();
        // The expected order is title, artist, album, year, stream (hidden, so null) and
        // description, where the description is the row's own text.
        assertEquals(Arrays.asList(title(0), "Vyasa", "Canto", "1999", null, rowText(0, R.id.row_description)),
                shown(trackInfo(0)));

        // The progress dialog shown again once no lookup is pending, as Android does when it
        // restores a saved progress dialog after its lookup has ended
        screen.showDialog(3);
        assertTrue(host.runUntil(() -> screen.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileTrackUnlessCancelled()
    {
        tag(TRACK1);
        open();
        // Cancelled with its progress dialog while the lookup waits its turn: no info dialog follows
        CountDownLatch turn = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                turn.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        turn.countDown();
        // After a second of running, the latest dialog is still the cancelled progress dialog, so
        // no info dialog followed, and id 3 is forgotten.
        host.run(1000);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getDialogById(3));

        // A second, unblocked request for row 1 does show its tags and the description "The first
        // chapter".
        assertEquals(Arrays.asList(title(1), "Vyasa", "Canto", "1999", null, "The first chapter"),
                shown(trackInfo(1)));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndDoesNotRepeatAFailedLookup() throws Exception
    {
        open();
        List<String> shown = shown(trackInfo(5));
        // The title field holds the entry's title twice, separated by a blank line.
        assertEquals("Live katha" + NL + NL + "Live katha", shown.get(0));
        assertEquals(Arrays.asList(null, null, null), shown.subList(1, 4));
        // Listener counts vary, so they are matched with \d+; the maximum and the bitrate are
        // fixed lines.
        assertTrue(shown.get(4), shown.get(4).matches(String.join(NL, screen.getString(R.string.metadata_status_online),
                "Current listeners: \\d+ \\(\\d+ unique\\)", "Peak listeners: \\d+", "Max listeners: 100",
                "Bitrate: 128 kbps")));
        assertEquals("Live recitation", shown.get(5));

        // The next launch loads the saved playlist, here with the stream on a server without status
        AtomicInteger lookups = new AtomicInteger();
        // Port 0 takes a free port; the server answers every request with 404 and counts it, so
        // failed status lookups can be counted.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lookups.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // Leaving the screen saves its playlist
            controller.pause().stop().destroy();
            // Lets the destroy-time save finish before the test reads and edits name +
            // "_playlist.json".
            host.run(1000);
            File saved = new File(screen.getFilesDir(), name + "_playlist.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Row 5's URI is pointed at the counting server, so the next launch loads the stream
            // with no status.
            json.getJSONArray("items").getJSONObject(5).put("uri", stream);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

            // Reuses the same host, so the launch reads the edited playlist.
            open();
            // With the lookup failed, the title appears once and the stream field is hidden.
            assertEquals(Arrays.asList("Live katha", null, null, null, null, "Live recitation"), shown(trackInfo(5)));
            assertEquals(1, lookups.get());
            trackInfo(5);
            // Asking again makes no second request, so the count stays at one.
            assertEquals(1, lookups.get());
        } finally {
            // The server is stopped in finally so its port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    private void open()
    {
        if (host == null) {
            host = new AppHost();
        }
        try {
            // Resolves the screen class from the parameter; a missing class becomes an
            // AssertionError so the run fails rather than erroring.
            controller = host.launch(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits up to 10 s for the adapter to hold exactly six rows, the positions 0 to 5 that the
        // tests use.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 10000));
    }

    private View row(int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Running the host once after scrolling lets layout bind the holder; without it
        // findViewHolderForAdapterPosition may return null.
        host.run(0);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private String rowText(int position, int id)
    {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void option(int id)
    {
        // The toolbar is found by appcompat's action_bar id, and the item is handed straight to
        // onOptionsItemSelected instead of being clicked.
        Toolbar toolbar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = toolbar.getMenu().findItem(id);
        assertNotNull(item);
        screen.onOptionsItemSelected(item);
    }

    private void contextItem(int position, int titleRes)
    {
        // The row fills a fresh ContextMenuBuilder, and the item is matched by its title text, so
        // a row without that entry fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("row " + position + " offers no " + screen.getString(titleRes));
    }

    private String title(int position)
    {
        // Screens in TAG_TITLE show the "Tag title" that tag() registers; the others show the
        // row's title.
        return TAG_TITLE.contains(name) ? "Tag title" : rowText(position, R.id.row_title);
    }

    private String listeningTo(String what)
    {
        return screen.getString(R.string.listening_to, what);
    }

    private String sharedText()
    {
        // getNextStartedActivity consumes the intent, so each share is checked against its own
        // intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void tag(String dataSource)
    {
        // Only title, artist, album and year are registered; the description in the expected lists
        // comes from the playlist.
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vyasa");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Canto");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * Picks Track info for the row: the progress dialog shows until the info dialog replaces it.
     */
    private Dialog trackInfo(int position)
    {
        contextItem(position, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) progress).getMessage().toString());
        // Polls up to 10 s for a different dialog that is showing, which is the info dialog.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // Robolectric's removeDialog only forgets the dialog
        assertNull(shadowOf(screen).getDialogById(3));
        // The test asserts dialog 3 is gone before returning the info dialog.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The info dialog's title, artist, album, year, stream and description; null where hidden.
     */
    private static List<String> shown(Dialog info)
    {
        List<String> shown = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView view = info.findViewById(id);
            // A field that is not VISIBLE, whether GONE or INVISIBLE, is recorded as null.
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return shown;
    }
}
