/*
 * Keeps its Handler on the main looper, so start and stop may be called from any thread while the
 * runnable always runs on the main thread.
 */
package com.sydetro.billyraycyrus;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second while started; the screens use it to blink
 * the elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    /**
     * Each tick runs the runnable and then schedules itself again, so the chain lasts until
     * removeCallbacks drops the pending tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Runs the first tick at once. A second start restarts the timer instead of adding a second
     * chain of ticks, which would flip the view twice and so never blink it.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
