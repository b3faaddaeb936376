/*
 * Calls the playlist manager's onHandleIntent directly with LOAD, EXPAND, SAVE and CANCEL intents,
 * as the screen would send them. It then checks the local broadcasts the manager sends back, the
 * saved JSON file and the status kept in shared preferences. The current playlist is set and read
 * through the manager's static accessors, so tests first put the screen's empty playlist there.
 * The expanded entries at localhost:8765 are served by the server that the class rule makes sure
 * is running. handle clears earlier broadcasts, runs the intent, idles the main looper so local
 * broadcasts are delivered, and returns the last one.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Audio144441_PlaylistManager driven through its intents, as the screen sends them; what it
 * answers is caught with a LocalBroadcastManager receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Runs once around the whole class, so the server is up before the first test.
     */
    @ClassRule
    public static final MediaServerRule MEDIA_SERVER = new MediaServerRule();

    /**
     * PREFIX carries the screen-specific action and broadcast names. EXTRA is an extra prefix with
     * no screen part.
     */
    private static final String PREFIX = "com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager.";
    private static final String EXTRA = "com.welneto.bhagavatam.hindi.PlaylistManager.extra.";
    /**
     * The playlist is saved under this name in the app's files directory.
     */
    private static final String FILENAME = "Audio144441_playlist.json";

    private Context context;
    private Audio144441_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp()
    {
        AppHost.resetProcess();
        context = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildIntentService(Audio144441_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The empty playlist that the screen hands to its manager before EXPAND. */
    private static Playlist screenPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Audio144441/playlist_607591_492409_144441";
        expander.playlistId = "com.welneto.bhagavatam.hindi.Audio144441";
        // Only the name and id are set, with no items, so the playlist stays empty until EXPAND.
        return expander.build();
    }

    private Intent intent(String action)
    {
        return new Intent(PREFIX + "action." + action, null, context, Audio144441_PlaylistManager.class);
    }

    private Intent expandIntent(int filesRes)
    {
        // filesRes lets a test pass another array in place of the track files. The error test does
        // this.
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", filesRes);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio144441_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio144441_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio144441_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILENAME);
        // Asks for a save once the expansion is done, which is why SAVED follows EXPANDED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private Intent loadIntent(Long maxAgeMillis)
    {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", FILENAME);
        // The extra is left out when null, so the manager applies its own age limit.
        if (maxAgeMillis != null) {
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis.longValue());
        }
        return load;
    }

    /** Handles the intent and returns the last broadcast it sent. */
    private Intent handle(Intent intent)
    {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last broadcast. If none was sent, get throws IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandListsTheRemotePlaylistInItsPlaceSavesItAndAFreshSaveLoads()
    {
        Audio144441_PlaylistManager.setCurrentPlaylist(screenPlaylist());

        // The last broadcast is SAVED and the first is EXPANDED, which shows that the expansion
        // came before the save.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(expandIntent(R.array.Audio144441_track_files)).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertTrue(new File(context.getFilesDir(), FILENAME).exists());
        Playlist expanded = Audio144441_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio144441", expanded.folder);
        // Six entries in order: the asset, four HTTP tracks and a live URL on the media server.
        String[] uris = { "Audio144441_intro.wav", "http://localhost:8765/media/track1.wav",
                "http://localhost:8765/media/track2.wav", "http://localhost:8765/media/track3.wav",
                "http://localhost:8765/media/track4.wav", "http://localhost:8765/live" };
        assertEquals(uris.length, expanded.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], expanded.getUrl(i));
        }
        // Index 4 gets its title and description from the expansion, with a FILE source.
        AudioItem chapter4 = expanded.getItem(4);
        assertEquals("Chapter 4", chapter4.title);
        assertEquals("Further chapters, from a playlist", chapter4.description);
        assertEquals(AudioItem.Source.FILE, chapter4.source);
        assertTrue(expanded.getItem(5).source.isLiveStream());

        // A second launch: the saved file is under a day old, the default age limit
        Audio144441_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(loadIntent(null));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.welneto.bhagavatam.hindi.Audio144441", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The FRESH status is also kept in the manager's own shared preferences.
        assertEquals("FRESH", context.getSharedPreferences("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager", 0)
                .getString("STATUS", null));
        Playlist playlist = Audio144441_PlaylistManager.getCurrentPlaylist();
        assertTrue(playlist.isSamePlaylist(expanded));
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], playlist.getUrl(i));
        }
        assertEquals("Chapter 4", playlist.getItem(4).title);
        assertEquals("Audio144441", playlist.folder);
    }

    @Test
    public void anOldSaveIsStaleAndAMissingOneIsNotFound() throws Exception
    {
        // Nothing has been saved yet in this test, so the first LOAD reports NOT_FOUND.
        Intent notFound = handle(loadIntent(null));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notFound.getAction());
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));

        Audio144441_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILENAME);
        // SAVE writes the empty screen playlist to the file.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(save).getAction());
        Audio144441_PlaylistManager.setCurrentPlaylist(null);
        Thread.sleep(20);

        Intent stale = handle(loadIntent(10L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A stale file sets no current playlist.
        assertNull(Audio144441_PlaylistManager.getCurrentPlaylist());

        // createLoadIntent sets no age limit
        broadcasts.clear();
        // The same file is more than 20 ms old, yet it loads, because createLoadIntent sets no age
        // limit.
        manager.onHandleIntent(Audio144441_PlaylistManager.createLoadIntent(context, FILENAME));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
    }

    @Test
    public void aPlaylistFileThatCannotBeFetchedIsAnExpansionError()
    {
        Playlist source = screenPlaylist();
        Audio144441_PlaylistManager.setCurrentPlaylist(source);

        // The titles in place of the files: the playlist track names no URL
        Intent error = handle(expandIntent(R.array.Audio144441_track_titles));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The source playlist stays current, as the same object.
        assertSame(source, Audio144441_PlaylistManager.getCurrentPlaylist());
        // A failed expansion saves nothing, even though SAVE_AFTER_EXPANDING is set.
        assertFalse(new File(context.getFilesDir(), FILENAME).exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception
    {
        Audio144441_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        // CANCEL goes through onStartCommand, not onHandleIntent, and the handle calls that follow
        // still see it.
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        // A LOAD after the cancel ends in ERROR with CANCELLED_LOADING.
        Intent load = handle(loadIntent(null));
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        handle(expandIntent(R.array.Audio144441_track_files));
        // EXPAND sends exactly one broadcast, the cancel error, with no EXPANDED or SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancel status is also kept in shared preferences.
        assertEquals("CANCELLED_EXPANDING", context.getSharedPreferences("com.welneto.bhagavatam.hindi.Audio144441.PlaylistManager", 0)
                .getString("STATUS", null));
        assertFalse(new File(context.getFilesDir(), FILENAME).exists());

        // Every other screen's manager, too, reports a cancel that came before EXPAND once
        for (String screen : new String[] { "42", "43", "44", "46", "47", "48", "49", "50", "51", "52", "53" }) {
            String name = "com.welneto.bhagavatam.hindi.Audio1444" + screen;
            // Each manager is loaded by class name and is reached only through reflection.
            Class<?> managerClass = Class.forName(name + "_PlaylistManager");
            for (Method method : managerClass.getDeclaredMethods()) {
                // Any static method named setCurrentPlaylist or setLoadedPlaylist gets the empty
                // screen playlist. invoke with null works because these are static.
                if (method.getName().matches("set(Current|Loaded)Playlist")) {
                    method.setAccessible(true);
                    method.invoke(null, screenPlaylist());
                }
            }
            // asSubclass fails if the class is not an IntentService.
            Service other = Robolectric.buildIntentService(managerClass.asSubclass(IntentService.class)).create().get();
            other.onStartCommand(new Intent(name + ".PlaylistManager.action.CANCEL", null, context, managerClass), 0, 1);
            List<String> errors = new ArrayList<String>();
            // Each screen gets its own receiver and list, so statuses from earlier screens cannot
            // mix in.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent)
                {
                    errors.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            };
            IntentFilter filter = new IntentFilter(name + ".PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            // onHandleIntent is protected in IntentService, so it is made accessible before the
            // reflective call.
            Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // The EXPAND intent carries no extras. The earlier cancel must stop it.
            onHandleIntent.invoke(other, new Intent(name + ".PlaylistManager.action.EXPAND", null, context, managerClass));
            shadowOf(Looper.getMainLooper()).idle();
            // The screen suffix is the assert message. The list must hold exactly one
            // CANCELLED_EXPANDING.
            assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING"), errors);
            // Unregistered so that this receiver takes no part in the next screen's round.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
