/*
 * Wraps a view's click listener with an optional debounce based on uptime; each binder keeps its
 * own last-click time.
 */
package app.helpers;

import android.os.SystemClock;
import android.view.View;

/**
 * Binds a click listener to a view. With debounce true, a click that comes less than
 * DEBOUNCE_MS after the last one handled is ignored, so a double tap does not start a flow twice.
 */
public class ViewClickBinder {

    public static final long DEBOUNCE_MS = 500L;

    private final View view;
    private final boolean debounce;
    /**
     * Starting at minus the window lets the first click through even when uptime is still below
     * 500 ms.
     */
    private long lastClickTime = -DEBOUNCE_MS;

    public ViewClickBinder(View view, boolean debounce) {
        this.view = view;
        this.debounce = debounce;
    }

    public void bind(ClickListener listener) {
        view.setOnClickListener(clicked -> {
            long now = SystemClock.uptimeMillis();
            // With clicks at 1000 and 1300 ms, the second is dropped (300 < 500); a click at 1500
            // passes, since 500 is not below 500. A dropped click does not move lastClickTime.
            if (debounce && now - lastClickTime < DEBOUNCE_MS) {
                return;
            }
            lastClickTime = now;
            listener.onClick(clicked);
        });
    }

    /**
     * The returned value is not used; every caller returns false.
     */
    public interface ClickListener {
        boolean onClick(View view);
    }
}
