// Stand-in for Firebase Analytics (not served): keeps the events, user id, user properties,
// collection flag and consent it is given, so that a run can read them back.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    /**
     * Consent status.
     */
    public enum ConsentStatus {GRANTED, DENIED}

    /**
     * Consent type.
     */
    public enum ConsentType {ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION}

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private String userId;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Kept only while collection is enabled; params may be null.
     */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            // The params are copied, so later changes to the caller's bundle leave the kept event
            // as it was. Nothing is uploaded, unlike Firebase Analytics.
            events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        }
    }

    /**
     * Sets the user id.
     */
    public void setUserId(String id) {
        userId = id;
    }

    /**
     * Sets a user property; null removes it.
     */
    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /**
     * Enables or disables collection.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Sets the consent of the given types.
     */
    public void setConsent(Map<ConsentType, ConsentStatus> settings) {
        consent.putAll(settings);
    }

    /**
     * Resets the analytics data: events, user id and user properties.
     */
    public void resetAnalyticsData() {
        events.clear();
        userProperties.clear();
        userId = null;
    }

    // For tests: what the app gave.

    public List<Pair<String, Bundle>> getEvents() {
        // These return the live collections, not copies, so a run sees later events and may clear
        // them.
        return events;
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    public boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    public Map<ConsentType, ConsentStatus> getConsent() {
        return consent;
    }
}
