package com.welneto.bhagavatam.hindi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). Both calls may be
 * repeated.
 */
public class BlinkController
{
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run()
        {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkController(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, PERIOD_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
