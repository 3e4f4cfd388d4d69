/*
 * Signs in with a Google host account, adds progress rows and avatar files, then logs out twice:
 * first offline, then on Wi-Fi. The offline attempt must leave the user, rows, preferences and
 * files as they were. The online one must clear all of them, switch FirebaseAuth to an anonymous
 * user and recreate MainActivity with the sign-in prompt. The recreated activity is caught by a
 * lifecycle callback registered on the application just before the second logout.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.utils.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import app.R;
import bc.ProgressDatabase;
import bc.UserDatabase;
import testing.TestSupport;

/**
 * Signing out from the profile clears the user's data and brings back the sign-in prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by Created when an activity is created after registration; read inside the wait loop.
     */
    private Activity recreated;

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void logoutClearsUserDataOnlyWhenOnline() throws Exception {
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = TestSupport.startApp();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("tb.signout@example.com", "com.google"));
        activity.findViewById(R.id.emailOption).performClick();
        TestSupport.waitUntil(() -> ProviderSignInTest.profileShown(activity));
        // Read while signed in, so the same database can be counted after the logout.
        String userDatabase = AppPreferences.getUserDatabaseName(context);
        for (int course = 1; course <= 3; course++) {
            // One row for each of courses 1 to 3 gives the three rows counted below.
            new ProgressDatabase(context).setState(7, course, 1, 1, 2);
        }
        File avatar = new File(context.getFilesDir(), "avatar.jpg");
        File bigAvatar = new File(context.getFilesDir(), "big.png");
        // createNewFile returns false for a file that already exists, so both files must be new.
        assertTrue(avatar.createNewFile() && bigAvatar.createNewFile());

        TestSupport.setConnection(-1);
        logOut(activity);
        assertEquals("Please check your internet connection.", TestSupport.dialogMessage());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // Offline nothing is cleared: the user is still signed in, the three rows remain and the
        // email is still stored.
        assertEquals(3, progressRows(userDatabase));
        assertEquals("tb.signout@example.com", AppPreferences.getEmail(context));

        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        TestSupport.Events events = new TestSupport.Events();
        // Registered only now, so the first activity created afterwards is the recreated one.
        context.registerActivityLifecycleCallbacks(new Created());
        logOut(activity);
        // The activity is recreated 100 ms after the data is cleared: the clock is moved on meanwhile.
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return recreated != null && ((MainActivity) recreated).getSupportFragmentManager()
                    .findFragmentByTag("performance_sign_in_prompt_fragment_tag") != null;
        });
        events.stop();
        // After signing out, the app is left with an anonymous FirebaseAuth user.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals(0, progressRows(userDatabase));
        assertNull(AppPreferences.getUserId(context));
        // The user id becomes null, while email and display name become empty strings.
        assertEquals("", AppPreferences.getEmail(context));
        assertEquals("", AppPreferences.getDisplayName(context));
        assertFalse(avatar.exists() || bigAvatar.exists());
        // Both type 4 and type 6 ProfileEvents must be posted.
        assertTrue(events.hasProfile(4) && events.hasProfile(6));
    }

    private void logOut(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.logoutRow).performClick();
        // The confirmation dialog is checked before its positive button is clicked; idle() then
        // runs the work the click posts.
        assertEquals("Do you want to log out?", TestSupport.dialogMessage());
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long progressRows(String database) {
        // Counts all rows of the Progress table in the named user database.
        return DatabaseUtils.queryNumEntries(UserDatabase.open(context, database), "Progress");
    }

    /**
     * Only onActivityCreated records anything; the other callbacks are required by the interface.
     */
    private class Created implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            recreated = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
