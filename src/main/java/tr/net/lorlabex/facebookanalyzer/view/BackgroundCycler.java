/*
 * Rotates a view's background through drawable resources on the main thread. The runnable sets the
 * current drawable, advances the index modulo the array length and reposts itself four seconds
 * later; stop removes it. start removes any pending post first, so a second call never runs two
 * loops, and the index survives stop and start, so cycling resumes where it paused.
 */
package tr.net.lorlabex.facebookanalyzer.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows the given drawables one after another as the view's background, a few seconds each,
 * until stop() is called.
 */
public class BackgroundCycler {
    private static final long INTERVAL_MS = 4000;
    private final View view;
    private final int[] drawables;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            view.setBackgroundResource(drawables[index]);
            // With three drawables the index runs 0, 1, 2, 0; an empty array makes
            // drawables[index] throw on the first run.
            index = (index + 1) % drawables.length;
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BackgroundCycler(View view, int[] drawables) {
        this.view = view;
        this.drawables = drawables;
    }

    public void start() {
        handler.removeCallbacks(next);
        handler.post(next);
    }

    public void stop() {
        handler.removeCallbacks(next);
    }
}
