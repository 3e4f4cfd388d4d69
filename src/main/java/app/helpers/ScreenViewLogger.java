package app.helpers;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * ScreenViewLogger
 *
 * Logs screen_view events manually.
 */
public class ScreenViewLogger {

    public FirebaseAnalytics analytics;

    /**
     * Logs a screen_view event.
     *
     * @param activity   The activity used to obtain the analytics instance
     * @param screenName The screen name to send
     */
    public void logScreenView(Activity activity, String screenName) {
        // The instance is taken from the first activity passed in and reused for all later calls.
        if(analytics == null) {
            analytics = FirebaseAnalytics.getInstance(activity);
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // Each call logs one event; repeated calls are not merged.
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
