/*
 * Sign-up tests run against StubServer, started in setUp, which records account states and sent
 * mails, alongside FirebaseAuth. MainActivity is built through an ActivityController kept in a
 * field, so a test can deliver a later intent to the same activity. Each test calls
 * signInWithEmailAndPassword or walks the register prompt, waits for a dialog message, and checks
 * the provider, the server's account record, preferences and EventBus profile events. tearDown
 * stops recording, unregisters the activity and signs out, so nothing carries over to the next
 * test.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static testing.TestSupport.dialog;
import static testing.TestSupport.dialogMessage;
import static testing.TestSupport.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;

import server.StubServer;
import testing.TestSupport;

/**
 * Sign-up from the app's start: with a password through the server's account check, and by the
 * link of the verification email.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TestSupport.Events events;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        // setup() runs the activity through create, start and resume before the test uses it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        events = new TestSupport.Events();
    }

    @After
    public void tearDown() {
        events.stop();
        EventBus.getDefault().unregister(activity);
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void newEmailCreatesTheAccountAndRequestsTheSignInLink() {
        String email = "new.user@ta.example";
        activity.signInWithEmailAndPassword(email, "secret1");
        waitUntil(() -> "You are signed in.".equals(dialogMessage()));

        assertEquals("password", FirebaseAuth.getInstance().providerOf(email));
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // A password sign-up leaves the server recording the account as TRUE, as putAccount does
        // for a verified email.
        assertEquals(Boolean.TRUE, StubServer.getAccount(email));
        assertEquals(5, AppPreferences.getSignInProvider(activity));

        // Closing the dialog runs the sign-in job.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only after the dialog closes does the type 2 profile event with value 1 arrive.
        waitUntil(() -> events.profile.stream().anyMatch(e -> e.getType() == 2 && e.getValue() == 1));
    }

    @Test
    public void emailTheServerKnowsAsVerifiedOffersSignIn() {
        String email = "verified@ta.example";
        StubServer.putAccount(email, true);
        activity.signInWithEmailAndPassword(email, "secret1");
        waitUntil(() -> ("An account already exists for " + email + ". Sign in with it?").equals(dialogMessage()));
        // The server's verified record stops account creation, so the auth side has no provider
        // for the email.
        assertNull(FirebaseAuth.getInstance().providerOf(email));
        // "Sign in" opens the sign-in screen for that email.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.findViewById(R.id.emailInput) != null);
        assertEquals(email, ((EditText) activity.findViewById(R.id.emailInput)).getText().toString());
        // No dialog is left showing after the sign-in screen opens.
        assertNull(dialogMessage());
    }

    @Test
    public void emailOfAnotherProviderNamesThatProvider() {
        String email = "facebook.user@ta.example";
        // jwt builds an unsigned token with sub and email claims; signing in with it gives the
        // email the facebook.com provider.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(EmailSignInTest.jwt("{\"sub\":\"ta-fb-1\",\"email\":\"" + email + "\"}")));
        waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        FirebaseAuth.getInstance().signOut();

        activity.signInWithEmailAndPassword(email, "secret1");
        waitUntil(() -> "This email is registered with Facebook. Sign in with Facebook.".equals(dialogMessage()));
        assertEquals("facebook.com", FirebaseAuth.getInstance().providerOf(email));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive answer posts a type 7 profile event for that email.
        waitUntil(() -> events.profile.stream().anyMatch(e -> e.getType() == 7 && email.equals(e.getEmail())));
    }

    @Test
    public void invalidEmailAndShortPasswordAreRefusedBeforeTheServer() {
        String[][] cases = {
                {"not-an-email", "secret1", "Please enter a valid email address."},
                {"short.pw@ta.example", "12345", "The password must have at least 6 characters."},
        };
        for (String[] c : cases) {
            activity.signInWithEmailAndPassword(c[0], c[1]);
            // Both refusals are asserted without waiting, so they are shown before any server
            // call.
            assertEquals(c[0], c[2], dialogMessage());
        }
    }

    @Test
    public void offlineSignUpWarnsAndLeavesNoSpinner() {
        TestSupport.setConnection(-1);
        activity.signInWithEmailAndPassword("offline@ta.example", "secret1");
        activity.startEmailLinkSignIn("offline@ta.example");
        // Every dialog still showing must carry the connection warning; a showing progress dialog
        // without that message fails the check.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) {
                TextView message = shown.findViewById(android.R.id.message);
                assertEquals("Please check your internet connection.", message == null ? null : message.getText().toString());
            }
        }
    }

    @Test
    public void emailLinkMailSignsTheNewPersonIn() {
        // Register prompt, "Email link": the request carries the anonymous user's ID token.
        String email = "teodor.lisk@example.com";
        // Back leads to the register prompt, whose guest option opens the email form.
        activity.findViewById(R.id.backButton).performClick();
        waitUntil(() -> activity.findViewById(R.id.guestOption) != null);
        activity.findViewById(R.id.guestOption).performClick();
        waitUntil(() -> activity.findViewById(R.id.emailInput) != null);
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        activity.findViewById(R.id.registerButton).performClick();
        waitUntil(() -> "We sent you a verification email.".equals(dialogMessage()));
        // Requesting the link leaves the server recording the account as FALSE until the link is
        // used.
        assertEquals(Boolean.FALSE, StubServer.getAccount(email));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The mailed link is delivered as a VIEW intent to the same activity through the kept
        // controller.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(StubServer.getMail(email))));
        waitUntil(() -> activity.findViewById(R.id.emailText) != null);
        assertEquals(email, ((TextView) activity.findViewById(R.id.emailText)).getText().toString());
        // Following the link leaves the current user no longer anonymous.
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void linkWithARefusedTokenEndsInTheSignInFailure() {
        // A separate activity starts from a link whose token is refused; the failure arrives as a
        // toast, not a dialog.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://deeplink.langapp.example/signin?token=not-a-token"))).setup();
        waitUntil(() -> "The sign-in details are wrong or have expired.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
