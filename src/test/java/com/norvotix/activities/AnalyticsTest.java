/*
 * Starts the app through TestSupport and checks what MainActivity passes to FirebaseAnalytics, by
 * reading back the events, user properties, consent map and collection flag this analytics object
 * exposes. The last test turns collection off through the analytics_disabled preference, so the
 * after method turns it back on for the tests that follow.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norvotix.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import bc.SubscriptionDatabase;
import testing.TestSupport;

/**
 * Analytics events and user properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * getInstance returns the shared instance, so this sees what the activity logs.
     */
    private final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void collectionBackOn() {
        analytics.setAnalyticsCollectionEnabled(true);
    }

    @Test
    public void logCallRecordsItsEventWithParams() {
        MainActivity activity = TestSupport.startApp();
        String[] courses = {"Alphabet", "Words", "Phrases"};
        // num 1 to 3 maps to courses[num - 1] as the COURSE value.
        for (int num = 1; num <= 3; num++) {
            activity.logSelectContent(num, "Food", "Fruit", "Match");
            List<Pair<String, Bundle>> events = analytics.getEvents();
            Pair<String, Bundle> event = events.get(events.size() - 1);
            assertEquals("select_content", event.first);
            assertEquals(courses[num - 1], event.second.getString("COURSE"));
            assertEquals("Fruit", event.second.getString("SUBTOPIC"));
        }
    }

    @Test
    public void userPropertiesAndConsent() {
        MainActivity activity = TestSupport.startApp();
        // Clearing consent first means the size check counts only what this call sets.
        analytics.getConsent().clear();
        activity.setAnalyticsUserProperties();
        Map<String, String> properties = analytics.getUserProperties();
        assertEquals("0", properties.get("Streak"));
        // A new install has no subscription recorded.
        assertEquals("", properties.get("Subscription"));
        assertEquals("Free", properties.get("user_type"));
        assertTrue(analytics.isCollectionEnabled());
        // Four consent types are granted and none is denied.
        assertEquals(4, analytics.getConsent().size());
        assertFalse(analytics.getConsent().containsValue(FirebaseAnalytics.ConsentStatus.DENIED));

        SubscriptionDatabase.getInstance(activity).addSubscription(AppUtils.getSelectedLanguageId(activity), 1);
        activity.setAnalyticsUserProperties();
        // properties is not fetched again, so these assertions rely on getUserProperties returning
        // the live map.
        assertEquals("Paid", properties.get("Subscription"));
        assertEquals("Paid", properties.get("user_type"));

        // The person turned analytics off (on a settings screen outside this project).
        activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("analytics_disabled", true).commit();
        // Cleared again so that an empty map shows that no consent was set once analytics is
        // disabled.
        analytics.getConsent().clear();
        activity.setAnalyticsUserProperties();
        assertFalse(analytics.isCollectionEnabled());
        assertTrue(analytics.getConsent().isEmpty());
    }
}
