package bt.com.ssp_ble;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval milliseconds, from restart() until stop().
 */
public class Timer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTask;
    private int mInterval;
    private boolean isTicking = false;

    // The next tick is posted before the task runs, so a task that calls stop() or restart()
    // replaces it.
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(mTick, mInterval);
            mTask.run();
        }
    };

    public Timer(int ms, Runnable task) {
        mInterval = ms;
        mTask = task;
    }

    public void restart() {
        mHandler.removeCallbacks(mTick);
        isTicking = true;
        mHandler.postDelayed(mTick, mInterval);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
        isTicking = false;
    }

    public void setInterval(int ms) {
        mInterval = ms;
    }

    public boolean getIsTicking() {
        return isTicking;
    }
}
