package yb;

import android.os.Handler;
import android.os.Looper;

/**
 * A background sync that reports its outcome once to its listener, on the main thread.
 */
public abstract class SyncTask {

    private OnEndListener listener;

    public void setListener(OnEndListener listener) {
        this.listener = listener;
    }

    void finish(boolean success) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onEnd(success);
            }
        });
    }

    public interface OnEndListener {
        boolean onEnd(boolean success);
    }
}
