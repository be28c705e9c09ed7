/*
 * Runs the launcher activity under Robolectric while a local station server is up, and prints the
 * launcher's title and list entries. If the screen system property names an activity class in this
 * package, that activity is opened through AppHost. The test then waits on host.until for the
 * track list to hold more than three items, clicks Play, and waits until AudioService reports
 * playing. It prints the track titles, the visible leaf views of the controls and the service
 * state. The station is stopped in the finally block on every exit, including the early return
 * when no screen is given.
 */
package com.calteto.maroc.fm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/**
 * The start example (README): starts the launcher through AppHost and prints what it shows; with
 * -Dscreen=AudioNNNNN it opens that screen from the launcher, presses Play and prints the track
 * list and the controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric reports every broadcast on stderr; the example prints only what the app shows.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        // Started before any activity is built, and released only by the finally block below.
        StationServer station = Station.start();
        try {
            AppHost host = new AppHost();
            String screen = System.getProperty("screen", "");
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = AppHost.launcherList(launcher);
            System.out.println("== " + launcher.getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            if (screen.length() == 0) {
                return;
            }
            // The property is a simple class name. An unknown name makes Class.forName throw, and
            // a class that is not an Activity makes asSubclass throw, so either one fails the
            // test.
            Activity activity = host.open(Class.forName("com.calteto.maroc.fm." + screen).asSubclass(Activity.class));
            final RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.recycler);
            // The count must exceed 3, so a list of three or fewer tracks keeps this condition
            // false.
            host.until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 3);
            activity.findViewById(R.id.play).performClick();
            final AudioService service = host.service(AudioService.class);
            host.until(() -> service.isPlaying());
            System.out.println("== " + activity.getTitle());
            for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
                // The cast assumes the screen's adapter is a PlaylistAdapter; any other adapter
                // throws ClassCastException here.
                System.out.println("  " + ((PlaylistAdapter) tracks.getAdapter()).getItem(i).title);
            }
            System.out.println("-- controls");
            print((ViewGroup) activity.findViewById(R.id.music_controls));
            System.out.println("-- service: " + service.getPlaybackState() + ", " + service.getNowPlayingText());
        } finally {
            station.stop();
        }
    }

    /**
     * Recurses into every ViewGroup whatever its visibility, so a visible child of a hidden group
     * is still printed. Only leaf views are checked for VISIBLE. A TextView, and so a Button,
     * shows its text; a SeekBar shows progress and max. Any other view shows its content
     * description, which prints as "null" when unset.
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                print((ViewGroup) child);
            } else if (child.getVisibility() == View.VISIBLE) {
                CharSequence text = child instanceof TextView ? ((TextView) child).getText()
                        : child instanceof SeekBar ? ((SeekBar) child).getProgress() + " of " + ((SeekBar) child).getMax() + " ms"
                        : child.getContentDescription();
                System.out.println("  " + child.getClass().getSimpleName() + ": " + text);
            }
        }
    }
}
