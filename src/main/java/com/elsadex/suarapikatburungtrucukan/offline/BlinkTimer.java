package com.elsadex.suarapikatburungtrucukan.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, while started. The screens use it to blink
 * the elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running timer does nothing, so overlapping callers do not speed it up.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    /**
     * Drops the pending tick. The visibility of what it toggles is left to the caller.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
