/*
 * Drives MainActivity.resetPassword against StubServer over a simulated Wi-Fi connection, then
 * checks what the user is shown and which ProfileEvents are posted. setUp starts the server before
 * the app so the activity's first requests can reach it. tearDown removes both the recording
 * Events subscriber and the activity from the shared default EventBus, so neither one receives
 * posts from the next test.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static testing.TestSupport.dialogMessage;
import static testing.TestSupport.waitUntil;

import android.net.ConnectivityManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import testing.TestSupport;

/**
 * Password reset from the app's start through the server's reset request.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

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
    }

    @Test
    public void knownEmailGetsTheResetEmailAndReturnsToSignIn() {
        String email = "reset@ta.example";
        StubServer.putAccount(email, true);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // A bare Fragment is added under the reset screen's tag so the test can watch the reset
        // flow remove whatever fragment holds that tag.
        fragments.beginTransaction().add(new Fragment(), "first_start_up_password_reset_fragment").commitNow();

        activity.resetPassword(email);
        waitUntil(() -> "We sent you an email to reset your password.".equals(dialogMessage()));

        assertNull(fragments.findFragmentByTag("first_start_up_password_reset_fragment"));
        // Only the first type 3 event is read; get() throws if none was posted, which fails the
        // test.
        assertEquals(email, events.profile.stream().filter(e -> e.getType() == 3).findFirst().get().getEmail());
        Fragment signIn = fragments.findFragmentByTag("performance_sign_in_fragment_tag");
        assertNotNull(signIn);
        // The sign-in screen is opened with the same address as its "email" argument, so the user
        // need not type it again.
        assertEquals(email, signIn.getArguments().getString("email"));
    }

    @Test
    public void unknownEmailIsToldNoAccountUsesIt() {
        activity.resetPassword("nobody@ta.example");
        waitUntil(() -> "No account uses this email.".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown address ends with a toast only: no dialog is left showing and no type 3 event
        // is posted.
        assertNull(dialogMessage());
        assertFalse(events.hasProfile(3));
    }
}
