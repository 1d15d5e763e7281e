/*
 * Runs a Runnable repeatedly on the main looper. After each run it waits intervalMs before posting
 * it again, until stop is called.
 */
package com.velbevik.tools;

import android.os.Handler;
import android.os.Looper;

public final class RepeatingTask {

    // milliseconds
    int intervalMs = 1000;
    private boolean running = false;
    Handler handler = new Handler(
            Looper.getMainLooper());
    private Runnable runnable;

    public RepeatingTask(final Runnable runnable) {
        // Wrap our original Runnable
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Run the passed Runnable
                runnable.run();
                // Re-run it after the delay specified, unless stopped meanwhile
                synchronized (RepeatingTask.this) {
                    if (running) {
                        // running is read under the same lock that stop uses, so calling stop
                        // during a run prevents the next post.
                        handler.postDelayed(this, intervalMs);
                    }
                }
            }
        };
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        // The first run happens synchronously on the caller's thread, not through the handler.
        runnable.run();
    }

    public synchronized void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
