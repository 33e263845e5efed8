package com.cydevia.laguharrisj;

import android.os.Handler;

/**
 * While running, runs its action every delay milliseconds on the thread that made it.
 */
final class BlinkController {
    boolean running;
    final Handler handler = new Handler();
    final long delay = 500;
    final Runnable blinkRunnable;

    BlinkController(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blinkRunnable);
    }
}
