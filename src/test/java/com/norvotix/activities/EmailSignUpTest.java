package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import server.StubServer;
import testing.TestSupport;

/**
 * Sign-up from the app's start: with a password through the server's account check, and by the
 * email link's verification email.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {

    private MainActivity activity;
    private TestSupport.Events events;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        activity = TestSupport.startApp();
        events = new TestSupport.Events();
    }

    @After
    public void tearDown() {
        events.stop();
        EventBus.getDefault().unregister(activity);
        FirebaseAuth.getInstance().p();
    }

    @Test
    public void newEmailCreatesTheAccountAndRequestsTheSignInLink() {
        String email = "new.user@ta.example";
        activity.signInWithEmailAndPassword(email, "secret1");
        waitUntil(() -> "You are signed in.".equals(dialogMessage()));

        assertEquals("password", FirebaseAuth.getInstance().providerOf(email));
        assertEquals(email, FirebaseAuth.getInstance().f().j0());
        assertEquals(Boolean.TRUE, StubServer.getAccount(email));
        assertEquals(5, AppPreferences.getSignInProvider(activity));

        // Closing the dialog runs the sign-in job.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> events.profile.stream().anyMatch(e -> e.getType() == 2 && e.getValue() == 1));
    }

    @Test
    public void emailTheServerKnowsAsVerifiedOffersSignIn() {
        String email = "verified@ta.example";
        StubServer.putAccount(email, true);
        activity.signInWithEmailAndPassword(email, "secret1");
        waitUntil(() -> ("An account already exists for " + email + ". Sign in with it?").equals(dialogMessage()));
        assertNull(FirebaseAuth.getInstance().providerOf(email));
    }

    @Test
    public void emailOfAnotherProviderNamesThatProvider() {
        String email = "facebook.user@ta.example";
        FirebaseAuth.getInstance().m(th.k_2.a(EmailSignInTest.jwt("{\"sub\":\"ta-fb-1\",\"email\":\"" + email + "\"}")));
        waitUntil(() -> FirebaseAuth.getInstance().f() != null);
        FirebaseAuth.getInstance().p();

        activity.signInWithEmailAndPassword(email, "secret1");
        waitUntil(() -> "This email is registered with Facebook. Sign in with Facebook.".equals(dialogMessage()));
        assertEquals("facebook.com", FirebaseAuth.getInstance().providerOf(email));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
            assertEquals(c[0], c[2], dialogMessage());
        }
    }

    @Test
    public void emailLinkRequestsTheVerificationEmail() {
        // The request carries the ID token of the signed-in user.
        FirebaseAuth.getInstance().d("link.owner@ta.example", "secret1");
        waitUntil(() -> FirebaseAuth.getInstance().f() != null);

        String email = "link@ta.example";
        activity.startEmailLinkSignIn(email);
        waitUntil(() -> "We sent you a verification email.".equals(dialogMessage()));
        assertEquals(Boolean.FALSE, StubServer.getAccount(email));
    }
}
