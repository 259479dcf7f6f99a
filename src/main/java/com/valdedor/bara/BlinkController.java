/*
 * A Runnable posts itself again on a main-looper Handler after each tick, so tick runs on the UI
 * thread from start until stop removes it.
 */
package com.valdedor.bara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second until stopped.
 */
class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Posting again after the tick measures the 500 ms from the tick's end, so a slow
                // tick stretches the period.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts ticking; a running schedule is replaced, not doubled. */
    void start() {
        handler.removeCallbacks(loop);
        // The first tick comes at once, not after 500 ms.
        handler.post(loop);
    }

    void stop() {
        // Called from inside tick, this does not end the loop, because run posts itself again
        // after tick returns.
        handler.removeCallbacks(loop);
    }
}
