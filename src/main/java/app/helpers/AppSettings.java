/*
 * Holds three integer settings fixed at construction and forwards the guest-pass questions to
 * AppPreferences. The getters return what the constructor received, while the guest-pass methods
 * read the preferences afresh on each call.
 */
package app.helpers;

import android.content.Context;

import com.norvotix.utils.AppPreferences;

/**
 * The app-wide settings: ad personalization, article mode and "learn just speak" as read by
 * AppPreferences.getAppSettings, and the guest-pass switch and limit.
 */
public class AppSettings {

    private int adPersonalization;
    private int articleMode;
    private int learnJustSpeak;

    /**
     * Leaves all three settings at 0.
     */
    public AppSettings() {
    }

    public AppSettings(int adPersonalization, int articleMode, int learnJustSpeak) {
        this.adPersonalization = adPersonalization;
        this.articleMode = articleMode;
        this.learnJustSpeak = learnJustSpeak;
    }

    public int getAdPersonalization() {
        return adPersonalization;
    }

    public int getArticleMode() {
        return articleMode;
    }

    public int getLearnJustSpeak() {
        return learnJustSpeak;
    }

    /**
     * Not stored in the object, so a change in preferences shows up on the next call, even on an
     * old instance.
     */
    public boolean isGuestPassEnabled(Context context) {
        return AppPreferences.isGuestPassEnabled(context);
    }

    public int getGuestPassLimit(Context context) {
        return AppPreferences.getGuestPassLimit(context);
    }
}
