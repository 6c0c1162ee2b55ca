/*
 * start posts tick once. Each tick runs the task on the main looper and then reposts itself 500 ms
 * later, until stop removes the pending tick.
 */
package com.belvodor.lagudidikempotlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop. A start while it runs
 * changes nothing, so the ticks never double.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The task runs before the repost, so a slow task pushes every later tick back.
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // Clearing running lets a later start post a fresh tick.
        handler.removeCallbacks(tick);
    }
}
