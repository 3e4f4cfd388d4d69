/*
 * Tests email and password sign-in and custom-token sign-in on a MainActivity started through
 * TestSupport with Wi-Fi connectivity. EventBus profile and message events are recorded in
 * TestSupport.Events, and assertions read dialog messages, preference values and FirebaseAuth
 * state. The registered-account tests sign in, mark the account registered (which signs out), then
 * sign in again and answer the confirmation dialog. tearDown stops recording, unregisters the
 * activity, signs out and clears the static AuthActivity.pendingAccountCheck, which would
 * otherwise carry into the next test.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.dialog;
import static testing.TestSupport.dialogMessage;
import static testing.TestSupport.waitUntil;

import android.app.AlertDialog;
import android.net.ConnectivityManager;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import events.ProfileEvent;
import testing.TestSupport;

/**
 * Email and password sign-in from the app's start, the registered-account check on the next
 * sign-in, and the uid read from the ID token.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {

    private MainActivity activity;
    private TestSupport.Events events;

    @Before
    public void setUp() {
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        activity = TestSupport.startApp();
        events = new TestSupport.Events();
    }

    @After
    public void tearDown() {
        events.stop();
        // The default bus is process-wide, so without this the finished activity would keep
        // receiving events posted by later tests.
        EventBus.getDefault().unregister(activity);
        FirebaseAuth.getInstance().signOut();
        AuthActivity.pendingAccountCheck = false;
    }

    @Test
    public void invalidInputAndWrongPasswordShowTheirDialogs() {
        String email = "wrong.pw@ta.example";
        createUser(email, "secret1");
        // Each case holds email, password and the expected dialog message; these are checked at
        // once, without waiting.
        String[][] cases = {
                {"", "", "Please enter your email and password."},
                {"", "secret1", "Please enter your email."},
                {"not-an-email", "secret1", "Please enter a valid email address."},
                {email, "", "Please enter your password."},
        };
        for (String[] c : cases) {
            activity.signInWithEmailPassword(4, c[0], c[1]);
            // The email/password pair labels the failing case.
            assertEquals(c[0] + "/" + c[1], c[2], dialogMessage());
        }

        // The wrong password is only detected asynchronously, hence the wait.
        activity.signInWithEmailPassword(4, email, "other12");
        waitUntil(() -> "The password is wrong. You can reset it.".equals(dialogMessage()));
        // The reset answer posts a type 14 profile event carrying the email and leaves the user
        // signed out.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> events.hasProfile(14));
        assertEquals(email, lastProfile(14).getEmail());
        assertFalse(activity.isUserSignedIn());
    }

    @Test
    public void knownUserSignsInAndSeesTheProfile() {
        String email = "known@ta.example";
        String uid = createUser(email, "secret1");

        activity.signInWithEmailPassword(4, email, "secret1");
        waitUntil(() -> events.hasProfile(2));

        // A successful sign-in posts a type 2 profile event with value 1.
        assertEquals(1, lastProfile(2).getValue());
        // Provider 5 is what an email sign-in stores.
        assertEquals(5, AppPreferences.getSignInProvider(activity));
        assertEquals(email, AppPreferences.getEmail(activity));
        assertEquals(uid, AppPreferences.getUserId(activity));
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("performance_profile_fragment_tag") != null);
    }

    @Test
    public void registeredUserSigningInAgainConfirmsAndSyncs() {
        String email = "registered.load@ta.example";
        signInThenMarkRegistered(email);

        // Confirming loads the account: the type 2 event arrives and the user stays signed in.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> events.hasProfile(2));
        assertEquals(1, lastProfile(2).getValue());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void registeredUserSigningInAgainCancelsAndIsDeleted() {
        String email = "registered.delete@ta.example";
        signInThenMarkRegistered(email);

        // Declining deletes the account, so the auth side no longer knows the email and no sign-in
        // event is posted.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> "Your account has been deleted.".equals(dialogMessage()));
        assertNull(FirebaseAuth.getInstance().providerOf(email));
        assertFalse(activity.isUserSignedIn());
        assertFalse(events.hasProfile(2));
    }

    /**
     * A uid that fails isValidUserId sends resolveSignedInUser to the raw ID token, whose claims
     * part is base64url ("ta-id~1" gives a '-' in it); its user_id becomes the stored id and keys
     * the creation time.
     */
    @Test
    public void invalidCustomUidIsReadFromTheIdToken() {
        String uid = "ta-id~1";
        // A one-element array, so the lambda can set the flag.
        boolean[] completed = {false};
        activity.setCompletionListener(() -> completed[0] = true);
        activity.signInWithCustomToken(jwt("{\"uid\":\"" + uid + "\"}"));
        waitUntil(() -> completed[0]);

        assertEquals(uid, AppPreferences.getUserId(activity));
        // The creation time is stored under a key built from the uid read from the token, so a
        // value above 0 shows which id was used.
        assertTrue(activity.getSharedPreferences("app_preferences", 0).getLong("user_creation_time_" + uid, 0) > 0);
    }

    static String jwt(String claims) {
        // JWT segments use URL-safe base64 without padding; the header names no algorithm and the
        // empty third segment leaves the trailing dot.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /**
     * Signs the user in, marks the account registered (which signs out) and signs in again, up to
     * the registered-account dialog.
     */
    private void signInThenMarkRegistered(String email) {
        createUser(email, "secret1");
        activity.signInWithEmailPassword(4, email, "secret1");
        waitUntil(() -> events.hasProfile(2));
        activity.markUserRegistered();
        assertFalse(activity.isUserSignedIn());
        // Marking the account registered posts a type 7 profile event and message 25.
        waitUntil(() -> events.hasProfile(7) && events.hasMessage(25));
        // Cleared so the checks after the second sign-in see only new profile events.
        events.profile.clear();

        activity.signInWithEmailPassword(4, email, "secret1");
        waitUntil(() -> "This account is already registered. Load its progress?".equals(dialogMessage()));
        // No sign-in event is posted before the dialog is answered.
        assertFalse(events.hasProfile(2));
    }

    /**
     * A user created in the Auth stand-in (as a sign-up elsewhere would), signed out again; returns
     * its uid.
     */
    private static String createUser(String email, String password) {
        // Creating the user also signs it in, so the code waits for the current user and then
        // signs out, leaving each test signed out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    private ProfileEvent lastProfile(int type) {
        // The loop has no break, so the last event of the type wins; none found fails the
        // assertion.
        ProfileEvent found = null;
        for (ProfileEvent event : events.profile) {
            if (event.getType() == type) {
                found = event;
            }
        }
        assertNotNull(found);
        return found;
    }
}
