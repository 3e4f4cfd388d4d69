/*
 * Signs in through each option card of the sign-in prompt on simulated Wi-Fi. The account comes
 * either from Robolectric's AccountManager shadow or from a result handed back to the activity.
 * Each test then checks the provider code, name and email kept in AppPreferences. The pattern is
 * always the same: start MainActivity, add or withhold the account, click a card, then wait until
 * the profile fragment is tagged in. The static helpers at the end are shared with
 * ProgressSyncTest and SignOutTest.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import app.R;
import testing.TestSupport;

/**
 * Sign-in with the providers of the sign-in prompt (the account comes from the host), and with a
 * custom token.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderSignInTest {

    /**
     * The application context, which is where AppPreferences keeps what the app stores.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void signOut() {
        // FirebaseAuth is shared across tests, so each one ends signed out.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void microsoftYahooAndAppleSignInWithTheHostAccount() {
        // Parallel arrays, read index by index: the card to click, the host account type to add
        // and the provider code expected; for example, index 1 clicks registerOption with a
        // yahoo.com account and expects code 2.
        int[] cards = {R.id.thirdPartyOption, R.id.registerOption, R.id.skipOption};
        String[] providers = {"microsoft.com", "yahoo.com", "apple.com"};
        int[] codes = {1, 2, 7};
        for (int i = 0; i < 3; i++) {
            String name = "tb.oauth@" + providers[i];
            // Each round uses a new activity, so the prompt cards are shown again.
            MainActivity activity = TestSupport.startApp();
            shadowOf(AccountManager.get(activity)).addAccount(new Account(name, providers[i]));
            activity.findViewById(cards[i]).performClick();
            TestSupport.waitUntil(() -> profileShown(activity));
            assertEquals(codes[i], AppPreferences.getSignInProvider(context));
            // The host account's name becomes the stored display name.
            assertEquals(name, AppPreferences.getDisplayName(context));
            // Signing out before the next round keeps the rounds independent.
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Test
    public void withoutAHostAccountTheFlowEnds() {
        MainActivity activity = TestSupport.startApp();
        activity.findViewById(R.id.thirdPartyOption).performClick();
        // With no host account a dialog opens and then closes on its own, without any user input.
        assertTrue(dialogShowing());
        TestSupport.waitUntil(() -> !dialogShowing());
        // signInInProgress must be cleared, or a later attempt could be blocked.
        assertFalse(activity.signInInProgress);
        assertFalse(activity.isUserSignedIn());
        assertFalse(profileShown(activity));
    }

    @Test
    public void googleSignInThroughCredentialManager() {
        MainActivity activity = TestSupport.startApp();
        activity.findViewById(R.id.emailOption).performClick();
        // No Google account: the selector closes and the flow ends quietly.
        TestSupport.waitUntil(() -> !dialogShowing());
        assertFalse(activity.isUserSignedIn());

        shadowOf(AccountManager.get(activity)).addAccount(new Account("tb.google@example.com", "com.google"));
        // Moves the main clock one second before the next click, as logOut in SignOutTest also
        // does before its click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.emailOption).performClick();
        TestSupport.waitUntil(() -> profileShown(activity));
        // Google sign-in stores provider code 3, and the account name as the email.
        assertEquals(3, AppPreferences.getSignInProvider(context));
        assertEquals("tb.google@example.com", AppPreferences.getEmail(context));
    }

    @Test
    public void facebookSignInThroughTheActivityResult() {
        MainActivity activity = TestSupport.startApp();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.socialOption).performClick();
        // A cancelled result with no data ends the flow without leaving a dialog open.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(dialogShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.socialOption).performClick();
        // The result's "email" and "name" extras supply the user; "name" must become the display
        // name.
        Intent result = new Intent().putExtra("email", "tb.facebook@example.com").putExtra("name", "Tb Face");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        TestSupport.waitUntil(() -> profileShown(activity));
        assertEquals(4, AppPreferences.getSignInProvider(context));
        assertEquals("Tb Face", AppPreferences.getDisplayName(context));
    }

    @Test
    public void customTokenSignInReachesTheCompletionListener() {
        MainActivity activity = TestSupport.startApp();
        TestSupport.Events events = new TestSupport.Events();
        boolean[] completed = {false};
        activity.setCompletionListener(() -> completed[0] = true);
        // The token's uid claim must become the stored user id.
        activity.signInWithCustomToken(jwt("{\"uid\":\"tbCustomUser1\"}"));
        TestSupport.waitUntil(() -> completed[0]);
        events.stop();
        assertEquals(3, AppPreferences.getSignInProvider(context));
        assertEquals("tbCustomUser1", AppPreferences.getUserId(context));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // Unlike the Microsoft sign-in checked in ProgressSyncTest, a custom-token sign-in posts
        // no type 2 ProfileEvent.
        assertFalse(events.hasProfile(2));
    }

    /**
     * Builds an unsigned JWT: the base64url header {"alg":"none"}, a dot, the base64url claims,
     * then a final dot for the empty signature. Padding is left off, as the JWT format requires.
     */
    static String jwt(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static boolean profileShown(MainActivity activity) {
        // True once the profile fragment is in the fragment manager under its tag.
        return activity.getSupportFragmentManager().findFragmentByTag("performance_profile_fragment_tag") != null;
    }

    static boolean dialogShowing() {
        // Goes through every dialog shown so far, not just the latest, and returns true if any one
        // is still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
