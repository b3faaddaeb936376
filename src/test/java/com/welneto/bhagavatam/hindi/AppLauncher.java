/*
 * Drives one screen under Robolectric through AppHost, then prints its state to standard output:
 * the action bar title, each laid-out row of the recycler with a marker for the current track, the
 * now-playing title and times, and the visible control buttons. It then renders the window's decor
 * view into a bitmap and saves it as a PNG. The single test reads the system properties screen,
 * runMillis and basedir.
 */
package com.welneto.bhagavatam.hindi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host: opens the screen named by -Dscreen (default
 * Audio144441) from its launcher entry, lets it run for -DrunMillis (default 5000), prints what it
 * shows and writes a screenshot to target/. Not part of the test suite; the README gives the
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class AppLauncher
{
    @ClassRule
    public static final MediaServerRule MEDIA_SERVER = new MediaServerRule();

    @Test
    public void start() throws Exception
    {
        String name = System.getProperty("screen", "Audio144441");
        AppHost host = new AppHost();
        // The name is resolved in this package, e.g. Audio144441 gives
        // com.welneto.bhagavatam.hindi.Audio144441; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).get();
        // Running in real time moves the looper clock with the wall clock, so delayed main-thread
        // messages fire as time passes.
        host.runInRealTime(Long.getLong("runMillis", 5000));

        System.out.println("== " + name + ": " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows scrolled off screen
        // are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println((row.findViewById(R.id.row_marker).getVisibility() == View.VISIBLE ? " > " : "   ")
                    + ((TextView) row.findViewById(R.id.row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText());
        StringBuilder buttons = new StringBuilder("buttons:");
        ViewGroup controls = screen.findViewById(R.id.music_controls);
        appendButtons(controls, buttons);
        System.out.println(buttons);

        View window = screen.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target directory under basedir must exist, or FileOutputStream throws.
        File file = new File(System.getProperty("basedir", "."), "target/" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void appendButtons(ViewGroup group, StringBuilder buttons)
    {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only visible image buttons are listed, by content description; any other view is
            // searched only if it is a view group.
            if (child instanceof ImageButton && child.getVisibility() == View.VISIBLE) {
                buttons.append(" [").append(child.getContentDescription()).append(']');
            } else if (child instanceof ViewGroup) {
                appendButtons((ViewGroup) child, buttons);
            }
        }
    }
}
