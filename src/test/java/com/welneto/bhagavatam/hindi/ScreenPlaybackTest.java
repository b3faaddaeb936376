/*
 * Tests playback controls and the shuffle and repeat modes on each of twelve activity classes
 * named from the suffixes in screens. Each test gets a new AppHost in setUp and opens the screen
 * through open, which waits for a six-item adapter. It then acts through views, the options menu
 * and seek-bar touches, and reads state back from the AudioService and the screen's text views.
 * The controller, screen and service fields are shared by the helpers and replaced on every open,
 * so each helper targets the latest launch. Track ends come from advancing the main looper by what
 * remains of AppHost.TRACK_MILLIS.
 */
package com.welneto.bhagavatam.hindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback, shuffle and repeat on each of the twelve screens, driven through the screen's views and
 * menus: a tapped row plays through AudioService and the controls follow it through pause, resume,
 * next, previous, a drag of the seek bar and Stop; the shuffle and repeat indicators and submenus
 * switch the modes, which persist across launches and decide what plays when a track ends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest
{
    /**
     * Held as a class rule across every parameterised run; the track URIs used below, such as
     * track2.wav, point at the local host.
     */
    @ClassRule
    public static final MediaServerRule MEDIA_SERVER = new MediaServerRule();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each suffix is appended to "Audio1444", so "41" gives Audio144441; 45 is not in the
        // list.
        for (String n : Arrays.asList("41", "42", "43", "44", "46", "47", "48", "49", "50", "51", "52", "53")) {
            screens.add(new Object[] { "Audio1444" + n });
        }
        return screens;
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Replaced in setUp before each test, so no host state carries over between tests.
     */
    private AppHost host;
    /**
     * Set by open and replaced on each reopen or relaunch from a notification.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService service;

    public ScreenPlaybackTest(String name) throws ClassNotFoundException
    {
        // Resolves the class in this test's own package; asSubclass throws ClassCastException for
        // a class that is not an Activity.
        screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    @Before
    public void setUp()
    {
        host = new AppHost();
    }

    /** Opens the screen from its launcher entry and waits for its six rows. */
    private void open()
    {
        controller = host.launch(screenClass);
        screen = controller.get();
        service = host.service(AudioService.class);
        // Waits for the adapter to exist and hold six items, the full list; the rows themselves
        // may not be laid out yet.
        assertTrue(host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6, 10000));
    }

    private void reopen()
    {
        // Full teardown and 200 ms of host time let the old screen finish stopping before the new
        // launch, which the persistence checks rely on.
        controller.pause().stop().destroy();
        host.run(200);
        open();
    }

    private RecyclerView list()
    {
        return screen.findViewById(R.id.recycler);
    }

    private void tapRow(int index)
    {
        // Scrolls the row into view and lets layout run, since findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        list().scrollToPosition(index);
        host.run(20);
        list().findViewHolderForAdapterPosition(index).itemView.performClick();
        // The tap counts only once the service is playing with its current index equal to the
        // tapped row.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index, 5000));
    }

    private void click(int id)
    {
        // Clicks, then runs the host 50 ms so the screen can react before the next check.
        screen.findViewById(id).performClick();
        host.run(50);
    }

    /** Builds the options menu as the action bar does and picks the item from it. */
    private MenuBuilder optionsMenu()
    {
        // Passing the menu through onCreateOptionsMenu and onPrepareOptionsMenu gives checked
        // states that match the modes at the time it is built.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id)
    {
        // A new menu is built for each selection, so the item always reflects the current state.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        host.run(50);
    }

    private void dragSeekBarTo(float fraction)
    {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Maps the fraction into the padded track: with 10 px padding on each side and a width of
        // 220, 0.5 gives 10 + 0.5 × 200 = 110.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down, move and up at one point, at mid-height, make a single tap-drag; each event is
        // recycled after dispatch.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, seekBar.getHeight() / 2f, 0);
            seekBar.dispatchTouchEvent(event);
            event.recycle();
        }
        host.run(50);
    }

    /** Lets the clock run; the media player ends its track after AppHost.TRACK_MILLIS. */
    private void idle(long millis)
    {
        // Advances the paused main looper's clock by the given time, running whatever falls due,
        // then gives the host 20 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(20);
    }

    /** Lets the track run to its end; returns the index that plays next, or -1 when none does. */
    private int endTrack()
    {
        // Idles for TRACK_MILLIS minus the current position, so the track reaches its end from
        // wherever it stands.
        idle(AppHost.TRACK_MILLIS - service.getCurrentPosition());
        // -1 means nothing plays after the end, whatever index the playlist still holds.
        return service.isPlaying() ? service.getPlaylist().getCurrentIndex() : -1;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ColorFilter tint(int id)
    {
        // Tints are compared by the ImageView's color filter; the tests take the shuffle
        // indicator's first filter as muted and the play button's as tinted.
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    @Test
    public void play()
    {
        open();
        tapRow(1);
        assertEquals("Chapter 1", service.getNowPlayingText());
        // Title, elapsed and total time joined with "|", so a one-minute track starts as Chapter
        // 1|0:00|1:00.
        assertEquals("Chapter 1|0:00|1:00", text(R.id.track_title) + "|" + text(R.id.time_current) + "|" + text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 5.5 s of clock shows as 0:05, with the fraction dropped.
        idle(5500);
        assertEquals("0:05", text(R.id.time_current));

        // Paused, the elapsed time blinks; playing, it stays shown
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Records whether the elapsed time was visible at each of four half-second samples; seeing
        // both values means it blinked while paused.
        Set<Boolean> seen = new HashSet<Boolean>();
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(shown(R.id.time_current));
        }
        assertEquals(2, seen.size());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resume continues from the paused position instead of restarting the track.
        assertTrue(service.getCurrentPosition() >= 5500);
        seen.clear();
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(shown(R.id.time_current));
        }
        // While playing, only true was seen, so the time stayed shown.
        assertEquals("[true]", seen.toString());

        // Next moves from index 1 to 2, Chapter 2, and Prev moves back.
        click(R.id.next);
        assertTrue(host.runUntil(() -> service.isPlaying() && "Chapter 2".equals(text(R.id.track_title)), 5000));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertTrue(host.runUntil(() -> service.isPlaying() && "Chapter 1".equals(text(R.id.track_title)), 5000));
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        dragSeekBarTo(0.5f);
        // Half of the one-minute track is 30,000 ms, with 1 s allowed either way.
        assertEquals(30000, service.getCurrentPosition(), 1000);
        assertEquals("0:30", text(R.id.time_current));

        select(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Stop resets the elapsed time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void reopenedFromTheNotificationItMarksThePlayingTrackAndNextFollowsIt()
    {
        open();
        tapRow(2);
        // Takes the intent saved in the content PendingIntent of the service's last foreground
        // notification, the one a tap on the notification would send.
        Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        host.run(200);

        // Launches straight from that intent, bypassing host.launch.
        controller = Robolectric.buildActivity(screenClass, fromNotification).setup();
        screen = controller.get();
        // Waits for the list and for row 2, the track still playing, to show its marker.
        assertTrue(host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6
                && list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_marker).getVisibility() == View.VISIBLE, 10000));
        click(R.id.next);
        // Next continues from the marked track to index 3.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 3, 5000));
    }

    @Test
    public void anUnplayableTrackLeavesTheErrorInTheControls()
    {
        // Makes the shadow media player throw IOException for track2.wav's data source, so row 2
        // cannot play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/media/track2.wav"), new IOException("unplayable"));
        open();
        // Clicked directly instead of through tapRow, which would wait for playback that never
        // starts.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        String error = screen.getString(R.string.audio_service_error_playing);
        assertTrue(host.runUntil(() -> error.equals(text(R.id.track_title)), 5000));
        // Half a second more, so the error must stay in the title rather than be replaced.
        host.run(500);
        assertEquals(error, text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeat()
    {
        open();
        // Both indicators start with the same muted filter, which differs from the play button's.
        ColorFilter muted = tint(R.id.indicator_shuffle);
        ColorFilter tinted = tint(R.id.play);
        assertNotEquals(muted, tinted);
        assertEquals(muted, tint(R.id.indicator_repeat));

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(tinted, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(muted, tint(R.id.indicator_shuffle));
        // Each tap on the repeat indicator moves from off to single, to all, then back to off; the
        // indicator is tinted for the first two and muted after.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
            assertEquals(toast == R.string.repeat_is_off ? muted : tinted, tint(R.id.indicator_repeat));
        }

        // The submenus switch without a toast and check the current mode's item
        int shown = ShadowToast.shownToastCount();
        // Switches to shuffle on and repeat single through the submenus.
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals(tinted, tint(R.id.indicator_shuffle));
        assertEquals(tinted, tint(R.id.indicator_repeat));
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // The next launch starts with the same modes
        reopen();
        // After reopening, the indicators and menu checks still show shuffle on and repeat single.
        assertEquals(tinted, tint(R.id.indicator_shuffle));
        assertEquals(tinted, tint(R.id.indicator_repeat));
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // One more tap moves from single to all, so the cycle continues from the persisted mode.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesDecideWhatPlaysWhenTrackEnds()
    {
        // Set on one launch, the modes rule the next: shuffle with all tracks repeating plays the
        // other five tracks once each, in an order of its own (a new one each time shuffle is
        // switched on, so a shuffled order that happens to be the list's does not count)
        open();
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        reopen();
        List<Integer> inOrder = Arrays.asList(1, 2, 3, 4, 5);
        List<Integer> played = new ArrayList<Integer>();
        // Retries up to five rounds while the shuffled order equals 1 to 5, turning shuffle off
        // and on to draw a new order; round 0 always runs.
        for (int round = 0; round < 5 && (round == 0 || played.equals(inOrder)); round++) {
            if (round > 0) {
                select(R.id.shuffle_mode_off);
                select(R.id.shuffle_mode_on);
            }
            // Starts from row 0, so the other five tracks, indices 1 to 5, follow.
            tapRow(0);
            played.clear();
            for (int i = 0; i < 5; i++) {
                played.add(endTrack());
            }
        }
        // Each of the other five played once, in an order other than the list's.
        assertEquals(new HashSet<Integer>(inOrder), new HashSet<Integer>(played));
        assertNotEquals(inOrder, played);
        // With all tracks repeating, a sixth track end still starts another track.
        assertNotEquals(-1, endTrack());

        select(R.id.repeat_mode_single);
        tapRow(3);
        // Repeat single plays index 3 again after it ends.
        assertEquals(3, endTrack());

        // In order, all tracks repeating: the last wraps to the first; repeat off: it stops
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        tapRow(4);
        // In order with repeat all, 4 moves to 5 and then 5 wraps to 0.
        assertEquals(5, endTrack());
        assertEquals(0, endTrack());
        select(R.id.repeat_mode_off);
        tapRow(4);
        // With repeat off, 5 still follows 4, but nothing follows 5 and the service stops.
        assertEquals(5, endTrack());
        assertEquals(-1, endTrack());
        assertTrue(service.isStopped());
    }
}
