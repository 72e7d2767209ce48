/*
 * Repeats an action on the Handler of the thread that created it, and reschedules itself after
 * each run while running is true.
 */
package clar.ghana.luna;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set. The owner starts it by posting
 * runnable and setting running, and stops it by removing runnable and clearing running.
 */
public class Blinker {
    /**
     * new Handler() binds to the creating thread's Looper, so a Blinker must be built on a thread
     * that has one, such as the main thread.
     */
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public boolean running;
    public long intervalMillis = 500L;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();

                // running is checked after the action, so clearing it inside the action stops the
                // next run. The interval is read each time, so a change applies to the next delay.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
