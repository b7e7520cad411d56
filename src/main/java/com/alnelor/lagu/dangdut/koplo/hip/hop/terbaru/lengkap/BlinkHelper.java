/*
 * Calls a given Runnable every 500 ms on the main thread while running, by having one Runnable
 * re-post itself through a Handler bound to the main looper. start and stop switch that loop on
 * and off.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped.
 */
public final class BlinkHelper {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Re-posts itself only after the tick has run. If the tick itself calls stop, this still posts
     * once more, and the running check on that next run ends the loop.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes one interval after start, not at once. A second start while running
     * posts nothing, so ticks never double up.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
