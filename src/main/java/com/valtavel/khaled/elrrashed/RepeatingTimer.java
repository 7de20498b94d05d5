/*
 * Repeats a task on the main looper every 500 ms through a runnable that posts itself again after
 * each run. The running flag is the only thing checked between ticks.
 */
package com.valtavel.khaled.elrrashed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis. The owner starts it by posting runnable to
 * handler and setting running; stop() ends it.
 */
public class RepeatingTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long intervalMillis = 500L;
    public boolean running;

    /** Runs the task, then posts itself again after intervalMillis while running is set. */
    public final Runnable runnable;

    public RepeatingTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The flag is read after the task runs, so a stop() called from inside the task
                // ends the loop.
                if (running) handler.postDelayed(this, intervalMillis);
            }
        };
    }

    public void stop() {
        // Removing the callback drops a pending post, and clearing the flag stops a run already
        // under way from posting again.
        handler.removeCallbacks(runnable);
        running = false;
    }
}
