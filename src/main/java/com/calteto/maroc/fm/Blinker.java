/*
 * Repeats an action on the main thread from start() until stop(). Each tick runs the action and
 * reposts itself only while running is set.
 */
package com.calteto.maroc.fm;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so an action that calls stop() ends the cycle.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes a full interval after start; a second start while running is
            // ignored, so ticks never double up.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
