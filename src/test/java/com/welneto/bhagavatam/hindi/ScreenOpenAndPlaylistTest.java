/*
 * Runs tests on each of twelve activity classes that open the screen and check its track list, the
 * AudioService's playback state and the playlist file saved in the app's files directory. Each
 * parameter row gives the class's simple name, the canto number used to build the expected titles,
 * and whether a fresh launch starts the first track. The tests drive the screens through an
 * AppHost's launch, run and runUntil calls, and compare the rows read by rows against those built
 * by cantoRows. The playlist and refresh tests rely on the saved file's JSON shape: a timestamp
 * and an items array whose entry 3 is the first chapter from the expanded playlist.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Opening each screen and its playlist expansion, opened from its launcher entry and driven through
 * its views and options menu; the tracks include the stand-in's canto.m3u. The screen is tall
 * enough to show every row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreenOpenAndPlaylistTest
{
    /**
     * Held as a class rule, so it stays in place across every parameterised run; the track URIs
     * asserted below point at the local host, so the tests depend on it.
     */
    @ClassRule
    public static final MediaServerRule MEDIA_SERVER = new MediaServerRule();

    /**
     * One hour in milliseconds; alterSavedPlaylist ages the saved file by 23 or 25 of these,
     * landing just inside or just outside a day.
     */
    private static final long HOUR = 3600000L;

    /**
     * The "{0}" pattern labels each run with the class name; each row is the simple name, its
     * canto number and whether a fresh launch autoplays.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // By its code, 50 clears its own autoplay request and does not start the first track
        return Arrays.asList(new Object[][] { { "Audio144441", 1, true }, { "Audio144442", 2, true },
                { "Audio144443", 3, true }, { "Audio144444", 4, true }, { "Audio144446", 5, true },
                { "Audio144447", 6, true }, { "Audio144448", 7, true }, { "Audio144449", 8, true },
                { "Audio144450", 9, false }, { "Audio144451", 10, true }, { "Audio144452", 11, true },
                { "Audio144453", 12, true } });
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final String name;
    private final int canto;
    private final boolean autoPlays;
    private final Application app = RuntimeEnvironment.getApplication();

    public ScreenOpenAndPlaylistTest(String name, int canto, boolean autoPlays) throws ClassNotFoundException
    {
        // Builds the fully qualified name from this test's own package, so every screen must sit
        // in that package; a missing class throws ClassNotFoundException, and asSubclass throws
        // ClassCastException for a class that is not an AppCompatActivity.
        this.screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(AppCompatActivity.class);
        this.name = name;
        this.canto = canto;
        this.autoPlays = autoPlays;
    }

    /** The rows as "title | description", the marked one with "> " in front. */
    private static List<String> rows(Activity screen)
    {
        // Only attached child views are read, so the result lists what the RecyclerView has laid
        // out; the tall screen qualifier lets all six rows be children at once.
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // For example, canto 3 with a visible marker on its first row gives "> Canto 3,
            // Introduction | Introduction to Canto 3".
            rows.add((row.findViewById(R.id.row_marker).getVisibility() == View.VISIBLE ? "> " : "")
                    + ((TextView) row.findViewById(R.id.row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    private List<String> cantoRows(boolean firstMarked)
    {
        // Six rows are expected: the introduction, chapters 1 and 2, chapters 3 and 4 from the
        // expanded playlist, and the live katha; for canto 4 the first reads "Canto 4,
        // Introduction | Introduction to Canto 4".
        return Arrays.asList((firstMarked ? "> " : "") + "Canto " + canto + ", Introduction | Introduction to Canto " + canto,
                "Chapter 1 | The first chapter", "Chapter 2 | The second chapter",
                "Chapter 3 | Further chapters, from a playlist", "Chapter 4 | Further chapters, from a playlist",
                "Live katha | Live recitation");
    }

    private static String nowPlaying(Activity screen)
    {
        // The tests expect this title view to read "No track" while nothing is playing.
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private File savedPlaylist()
    {
        // The file name comes from the class's simple name, for example Audio144443_playlist.json,
        // so each screen has a file of its own.
        return new File(app.getFilesDir(), name + "_playlist.json");
    }

    /** The saved playlist file's text, "" while there is none. */
    private String savedText()
    {
        // Any IOException, a missing file included, is swallowed, so runUntil conditions can poll
        // this before the first save without failing.
        try {
            return new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Refresh in the options menu as the action bar shows it. */
    private static MenuItem refreshItem(Activity screen)
    {
        // Looks the item up in the toolbar that appcompat uses as the action bar, so the tests
        // inspect the same item whose action view the bar shows.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    /** Dates the saved playlist back and renames its third chapter, so a load shows that title. */
    private void alterSavedPlaylist(long ageMillis, String chapter3Title) throws Exception
    {
        // Parses the current saved text, so a playlist must already have been saved; with no file
        // the empty string makes the JSONObject constructor throw.
        JSONObject json = new JSONObject(savedText());
        // Sets the timestamp ageMillis into the past, so 23 hours gives a timestamp 82,800,000 ms
        // before now.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        // Index 3 follows the introduction and chapters 1 and 2, so it is the first expanded
        // chapter; its new title shows whether a launch used the saved file.
        json.getJSONArray("items").getJSONObject(3).put("title", chapter3Title);
        Files.write(savedPlaylist().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Leaves the screen and lets the playlist save of its onStop finish. */
    private static void close(AppHost host, ActivityController<?> controller)
    {
        // Runs the full teardown in order, so the screen's onStop runs before destroy.
        controller.pause().stop().destroy();
        // A second of host time passes before the next launch or file read.
        host.run(1000);
    }

    @Test
    public void aFreshLaunchOpensUnderItsTitleListsTheTracksAndStartsTheFirstAsCoded()
    {
        // Scans the package's launcher activities for the one named like this screen, keeping the
        // last match; with none, entry stays null and the next assertion fails.
        PackageManager packageManager = app.getPackageManager();
        ResolveInfo entry = null;
        for (ResolveInfo info : packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
            if (info.activityInfo.name.equals(screenClass.getName())) {
                entry = info;
            }
        }
        assertNotNull(entry);
        // The launcher label must be the canto title, for example "Canto 7" for Audio144448.
        assertEquals("Canto " + canto, entry.loadLabel(packageManager).toString());

        AppHost host = new AppHost();
        // The second launch loads the playlist that the first one saved
        for (int launch = 0; launch < 2; launch++) {
            ActivityController<? extends AppCompatActivity> controller = host.launch(screenClass);
            AppCompatActivity screen = controller.get();
            assertEquals("Canto " + canto, screen.getSupportActionBar().getTitle().toString());
            // Waits up to 10 s for the six rows, the first marked only on screens that autoplay;
            // the wait's result is not asserted, the check below is.
            host.runUntil(() -> rows(screen).equals(cantoRows(autoPlays)), 10000);
            // Half a second more, so a late update that changes the rows would show up in the next
            // assertion.
            host.run(500);
            assertEquals(cantoRows(autoPlays), rows(screen));
            AudioService service = host.service(AudioService.class);
            // The service must be playing exactly when this row says the screen autoplays.
            assertEquals(autoPlays, service.isPlaying());
            if (autoPlays) {
                // The service's playlist id must be the screen's class name, tying the playlist to
                // the screen that started it.
                assertEquals(screenClass.getName(), service.getPlaylist().id);
                assertEquals(0, service.getPlaylist().getCurrentIndex());
                assertEquals("Canto " + canto + ", Introduction", nowPlaying(screen));
            } else {
                assertEquals("No track", nowPlaying(screen));
            }
            // Stops playback through the menu so the second launch begins with a stopped service.
            shadowOf(screen).clickMenuItem(R.id.stop);
            assertTrue(host.runUntil(() -> !service.isPlaying(), 5000));
            close(host, controller);
        }
    }

    @Test
    public void aLaunchFromTheNotificationStartsNothing()
    {
        AppHost host = new AppHost();
        // A launcher intent aimed at this screen with the boolean extra fromNotification set to
        // true.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screenClass)
                .putExtra("fromNotification", true);
        // Built with Robolectric directly rather than through host.launch, so the screen receives
        // this exact intent.
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        // Even on screens that autoplay, the list shows no marked row and nothing plays.
        host.runUntil(() -> rows(screen).equals(cantoRows(false)), 10000);
        host.run(500);
        assertEquals(cantoRows(false), rows(screen));
        assertFalse(host.service(AudioService.class).isPlaying());
        assertEquals("No track", nowPlaying(screen));
    }

    @Test
    public void theRemotePlaylistIsExpandedSavedLoadedWithinADayAndRefreshed() throws Exception
    {
        // The row as the expanded canto.m3u produces it; seeing it means the remote playlist was
        // fetched.
        String expanded = "Chapter 3 | Further chapters, from a playlist";
        AppHost host = new AppHost();
        ActivityController<? extends AppCompatActivity> first = host.launch(screenClass);
        // Waits for both the expanded row and a saved file naming track4.wav, so the file already
        // holds the expanded list when it is read.
        assertTrue(host.runUntil(() -> rows(first.get()).contains(expanded) && savedText().contains("track4.wav"), 10000));
        JSONArray items = new JSONObject(savedText()).getJSONArray("items");
        // Six items: the introduction, chapters 1 and 2, the two expanded tracks and the live
        // katha, one for each row.
        assertEquals(6, items.length());
        assertEquals("http://localhost:8765/media/track3.wav", items.getJSONObject(3).getString("uri"));
        assertEquals("Chapter 4", items.getJSONObject(4).getString("title"));
        close(host, first);

        // Under a day old: loaded, not expanded again
        alterSavedPlaylist(23 * HOUR, "Saved chapter 3");
        // With the file 23 hours old, the screen must show the renamed title, which only the saved
        // file contains.
        ActivityController<? extends AppCompatActivity> second = host.launch(screenClass);
        Activity screen = second.get();
        String saved = "Saved chapter 3 | Further chapters, from a playlist";
        host.runUntil(() -> rows(screen).contains(saved), 10000);
        // Half a second more, so a late expansion replacing the saved title would fail the check;
        // the rows serve as the failure message.
        host.run(500);
        assertTrue(rows(screen).toString(), rows(screen).contains(saved));

        // Refresh expands it again, its progress action view showing meanwhile
        MenuItem refresh = refreshItem(screen);
        // The refresh selection must be reported as handled.
        assertTrue(screen.onOptionsItemSelected(refresh));
        // While the fetch runs, the item's action view is expanded and is a ProgressBar.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        // Finished once the expanded title is back and the action view has collapsed again.
        assertTrue(host.runUntil(() -> rows(screen).contains(expanded) && !refresh.isActionViewExpanded(), 10000));
        // The refreshed list is saved as well, replacing the renamed entry in the file.
        assertTrue(host.runUntil(() -> savedText().contains("Chapter 3") && !savedText().contains("Saved chapter 3"), 10000));
        close(host, second);

        // Over a day old: expanded again
        alterSavedPlaylist(25 * HOUR, "Old chapter 3");
        // At 25 hours, past a day, the launch expands the playlist instead of showing the saved
        // title.
        Activity third = host.launch(screenClass).get();
        assertTrue(host.runUntil(() -> rows(third).contains(expanded), 10000));
        assertFalse(rows(third).toString().contains("Old chapter 3"));
        // An expansion made on launch leaves the refresh item's progress view collapsed.
        assertFalse(refreshItem(third).isActionViewExpanded());
    }

    @Test
    public void aRefreshThatCannotFetchThePlaylistStopsItsProgressAndKeepsTheList() throws Exception
    {
        AppHost host = new AppHost();
        Activity screen = host.launch(screenClass).get();
        // Waits for all six rows before taking the snapshot that is compared after the failed
        // refresh.
        assertTrue(host.runUntil(() -> rows(screen).size() == 6, 10000));
        List<String> listed = rows(screen);

        // Every HTTP request goes to a proxy that answers 404, so canto.m3u cannot be fetched
        List<String> asked = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back below for the proxy
        // setting.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        proxy.start();
        // The JVM-wide proxy properties send plain HTTP through this proxy; emptying nonProxyHosts
        // stops localhost, bypassed by default, from skipping it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        try {
            MenuItem refresh = refreshItem(screen);
            assertTrue(screen.onOptionsItemSelected(refresh));
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
            // Exactly one request reached the proxy, for canto.m3u, so the refresh asked for the
            // playlist and nothing else.
            assertEquals(Arrays.asList("http://localhost:8765/media/canto.m3u"), asked);
            // The failed fetch leaves the list exactly as it was.
            assertEquals(listed, rows(screen));
        } finally {
            // Clearing the properties and stopping the proxy in finally keeps later tests from
            // sending HTTP to a stopped proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            proxy.stop(0);
        }
    }
}
