// Stand-in for the StoriesProgressView story progress-bar library: one timed segment per story.
package jp.shts.android.storiesprogressview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Shows one horizontal progress bar per story and fills the current bar from a main-thread handler
 * that ticks at most every 50 ms against uptime, keeping time from before a pause in elapsed. When
 * a bar fills, the next bar starts and onNext is called, or onComplete is called after the last
 * bar.
 */
public class StoriesProgressView extends LinearLayout {

    public interface StoriesListener {
        void onNext();
        void onPrev();
        void onComplete();
    }

    private static final int MAX = 1000;
    private static final long STEP = 50L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StoriesListener listener;
    private long duration = 2000L, elapsed, start;
    private int current = -1;
    private boolean running, paused, destroyed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = duration - elapsed - (SystemClock.uptimeMillis() - start);
            if (left > 0) {
                bar(current).setProgress((int) (MAX - left * MAX / duration));
                handler.postDelayed(this, Math.min(STEP, left));
                return;
            }
            bar(current).setProgress(MAX);
            running = false;
            if (current < getChildCount() - 1) {
                current++;
                go();
                if (listener != null) listener.onNext();
            } else if (listener != null) {
                listener.onComplete();
            }
        }
    };

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStoriesCount(int count) {
        stop();
        current = -1;
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ProgressBar p = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            p.setMax(MAX);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(2, 0, 2, 0);
            addView(p, lp);
        }
    }

    public void setStoryDuration(long ms) {
        duration = ms;
    }

    public void setStoriesListener(StoriesListener l) {
        listener = l;
    }

    public void startStories(int from) {
        if (from < 0 || from >= getChildCount()) throw new IndexOutOfBoundsException("from " + from);
        stop();
        for (int i = 0; i < getChildCount(); i++) bar(i).setProgress(i < from ? MAX : 0);
        current = from;
        go();
    }

    public void pause() {
        if (!running) return;
        elapsed += SystemClock.uptimeMillis() - start;
        stop();
        paused = true;
    }

    public void resume() {
        if (!paused || destroyed) return;
        paused = false;
        start = SystemClock.uptimeMillis();
        running = true;
        handler.post(tick);
    }

    public void destroy() {
        destroyed = true;
        stop();
    }

    private void go() {
        elapsed = 0;
        if (destroyed) return;
        start = SystemClock.uptimeMillis();
        running = true;
        handler.postDelayed(tick, Math.min(STEP, duration));
    }

    private void stop() {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
    }

    private ProgressBar bar(int i) {
        return (ProgressBar) getChildAt(i);
    }
}
