/*
 * Drives AudioService through its start intents with a Robolectric service controller and reads
 * the player's state from the local STATE_CHANGED and ERROR broadcasts, which are collected in a
 * list. ShadowMediaPlayer gives every data source a length of one second, so idling the main
 * looper past 1000 ms ends a track and lets a test see which track the repeat mode picks next.
 * Playlists are built with Playlist.PlaylistExpander from three fixed items (an asset and two
 * URLs), using the id and repeat mode each test needs. send starts a command and then idles
 * briefly, so work the service has posted runs before the asserts.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService plays a playlist's items, advances by the repeat mode when a track ends, shows
 * a notification that reopens the owning screen, and plays a track of a playlist it does not hold
 * once the playlist manager has loaded it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The same name serves as the playlist id and as the activity class that the notification
     * reopens.
     */
    private static final String SCREEN = "com.welneto.bhagavatam.hindi.Audio144441";
    /**
     * Parallel arrays indexed by track: 0 is an asset, 1 and 2 are HTTP URLs. TITLES and TYPES
     * give the title and kind for the same index.
     */
    private static final String[] FILES = { "Audio144441_intro.wav",
            "http://localhost:8765/media/track1.wav", "http://localhost:8765/media/track2.wav" };
    private static final String[] TITLES = { "Introduction", "Track 1", "Track 2" };
    private static final String[] TYPES = { "asset", "file", "file" };

    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp()
    {
        AppHost.resetProcess();
        // Each track lasts one second; the asset is played through its file descriptor
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
            {
                // Duration 1000 ms and preparation delay 0 for every source, so any track ends
                // after one second of idling.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The controller is kept so that send can reuse it with new intents, and so that a test
        // can destroy the service.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
        filter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
        // DEFAULT is added so that broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist playlist(String id, Playlist.RepeatMode repeatMode)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service);
        expander.name = "Audio144441/Audio144441";
        expander.playlistId = id;
        expander.repeatMode = repeatMode;
        // The expander is given the service as its context and folder name
        // "Audio144441/Audio144441", with the id and repeat mode passed in.
        return expander.expand(FILES, TITLES, TITLES, TYPES).build();
    }

    private Intent playIntent(int index)
    {
        // The TRACK_INDEX extra picks the playlist item to play.
        return new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
    }

    private void send(Intent intent)
    {
        // Every command uses start id 1. The 10 ms idle lets any work the service posted run.
        controller.withIntent(intent).startCommand(0, 1);
        idle(10);
    }

    private void idle(long millis)
    {
        // idleFor moves the main looper clock forward by millis and runs what falls due. This is
        // how a one-second track reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastState()
    {
        // Scans from the end, so it returns the newest state. It returns null if no STATE_CHANGED
        // has come.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i).getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void advancesByRepeatModeWhenTrackEnds()
    {
        // Repeat off: the last track ends and playback stops
        service.setPlaylist(playlist(SCREEN, Playlist.RepeatMode.OFF));
        send(playIntent(2));
        assertEquals("Playing", lastState());
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // 1100 ms passes the 1000 ms length, so track 2, the last one, ends with repeat off.
        idle(1100);
        assertEquals("Stopped", lastState());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        // -1 is the duration once nothing is loaded.
        assertEquals(-1, service.getDuration());

        // One track: the same track starts again
        service.setPlaylist(playlist(SCREEN, Playlist.RepeatMode.ONE_TRACK));
        send(playIntent(1));
        idle(1100);
        // With ONE_TRACK, index 1 stays current and plays again after it ends.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());

        // All tracks: the last track wraps to the first, the asset in the playlist's folder
        service.setPlaylist(playlist(SCREEN, Playlist.RepeatMode.ALL_TRACKS));
        send(playIntent(2));
        idle(1100);
        // With ALL_TRACKS, the end of index 2 wraps to index 0, the asset.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());
        // The asset plays with its full one-second duration and is not streamed, unlike the URL
        // tracks.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void notificationReopensOwningScreenWhilePlaying()
    {
        service.setPlaylist(playlist(SCREEN, Playlist.RepeatMode.OFF));
        send(playIntent(1));
        // Playing puts the service in the foreground, so a notification has been recorded.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // getSavedIntent returns the intent stored in the notification's PendingIntent.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // The SINGLE_TOP bit must be set in the reopen intent's flags.
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // Paused, the service leaves the foreground; PLAY of the same track resumes where it was
        idle(300);
        send(new Intent(service.getPauseAction(), null, service, AudioService.class));
        assertEquals("Paused", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());
        send(playIntent(1));
        assertEquals("Playing", lastState());
        // A position of at least 300 ms shows that the pause kept its place instead of restarting
        // the track.
        assertTrue(service.getCurrentPosition() >= 300);
    }

    @Test
    public void playsTrackOfAnotherPlaylistOnceLoaded() throws Exception
    {
        service.setPlaylist(playlist(SCREEN, Playlist.RepeatMode.OFF));
        Intent load = new Intent("com.welneto.bhagavatam.hindi.Audio144442.PlaylistManager.action.LOAD");
        load.setClassName(service, "com.welneto.bhagavatam.hindi.Audio144442_PlaylistManager");
        // PLAYLIST_ID names a playlist other than the one the service holds, so the service starts
        // the load intent and waits instead of playing.
        Intent play = playIntent(2)
                .putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", "com.welneto.bhagavatam.hindi.Audio144442")
                .putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", "Canto 2, Track 2")
                .putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(service, 1, load, 0));
        send(play);
        assertEquals(load.getAction(), shadowOf(service.getApplication()).getNextStartedService().getAction());
        // Nothing plays until the other playlist arrives.
        assertTrue(service.isStopped());

        // The manager hands the loaded playlist over from its worker thread
        final Playlist loaded = playlist("com.welneto.bhagavatam.hindi.Audio144442", Playlist.RepeatMode.OFF);
        // onPlaylistLoaded is static and is called here from a separate thread. The idle after
        // join runs whatever that call left for the main looper.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run()
            {
                AudioService.onPlaylistLoaded(loaded);
            }
        });
        worker.start();
        worker.join();
        idle(10);
        assertSame(loaded, service.getPlaylist());
        // The waiting track index 2 is applied to the newly loaded playlist.
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Playing", lastState());
        // The now-playing text comes from the TITLE extra, not from the playlist's own title
        // "Track 2".
        assertEquals("Canto 2, Track 2", service.getNowPlayingText());

        // Without a service the hooks do nothing
        controller.destroy();
        AudioService.onPlaylistLoaded(loaded);
        AudioService.onPlaylistExpanded(loaded);
        idle(10);
    }

    @Test
    public void unplayableTrackSendsErrorAndStops()
    {
        // Makes the data source for FILES[1] throw an IOException, so starting that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("unreachable"));
        service.setPlaylist(playlist(SCREEN, Playlist.RepeatMode.OFF));
        send(playIntent(1));
        // The error comes after the stop's broadcasts, so that they do not blank it
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.welneto.bhagavatam.hindi.broadcast.ERROR", error.getAction());
        assertEquals(service.getString(R.string.audio_service_error_playing),
                error.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
