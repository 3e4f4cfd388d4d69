/*
 * Drives the profile screen of MainActivity for a user created through FirebaseAuth and described
 * in AppPreferences, and checks what is shown and what each row does. In each test the signedIn
 * helper has to run first: it creates and signs in the account, stores the name, username, email
 * and provider, and only then starts the app, so the screen finds those values. Each test starts
 * on Wi-Fi from the @Before hook and ends signed out through the @After hook, so no test inherits
 * the previous test's user.
 */
package app.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import app.R;
import server.StubServer;
import testing.TestSupport;

/**
 * The profile of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The Robolectric application, shared by the analytics lookup and every AppPreferences call in
     * this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void signOut() {
        // Signing out after each test keeps the shared FirebaseAuth instance from starting the
        // next test with this test's user.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void showsStoredUserOpensEditScreenAndLogsOutAfterConfirming() {
        // With provider 3 the screen shows the default avatar resource and hides both the avatar
        // edit icon and the account row, as the checks below require.
        MainActivity activity = signedIn("tc.profile@example.com", 3);
        assertEquals("Tc Profile", text(activity, R.id.nameText));
        assertEquals("@tcprofile", text(activity, R.id.usernameText));
        assertEquals("tc.profile@example.com", text(activity, R.id.emailText));
        ImageView avatar = activity.findViewById(R.id.avatarView);
        assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.editAvatarIcon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.accountRow).getVisibility());

        activity.findViewById(R.id.editProfileRow).performClick();
        // The edit screen is added asynchronously, so the test waits for its fragment tag before
        // it idles the looper.
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("performance_edit_profile_fragment_tag") instanceof EditProfileFragment);
        // Idling 200 ms lets the screen view be logged; the reduce keeps the last screen_view
        // event, so a screen logged earlier cannot satisfy the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("edit_profile", FirebaseAnalytics.getInstance(context).getEvents().stream()
                .filter(e -> e.first.equals("screen_view")).reduce((a, b) -> b).get().second.getString("screen_name"));

        activity.findViewById(R.id.logoutRow).performClick();
        assertEquals("Do you want to log out?", TestSupport.dialogMessage());
        // Cancelling with the negative button must leave the user signed in, even after a second
        // of idle time in which a delayed sign-out could have run.
        TestSupport.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        activity.findViewById(R.id.logoutRow).performClick();
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming both signs out and empties the stored display name, so the test waits for the
        // two together.
        TestSupport.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null
                && AppPreferences.getDisplayName(context).isEmpty());
    }

    @Test
    public void unverifiedUserChecksAccountChangesEmailAndAsksSupport() throws Exception {
        // StubServer receives the verification request sent below, and getAccount then reports
        // TRUE for this email.
        StubServer.start();
        // An 8×8 PNG is written to the files directory before the app starts; with provider 5 the
        // avatar then holds a BitmapDrawable instead of the default resource, and the edit icon
        // shows.
        try (FileOutputStream out = new FileOutputStream(context.getFilesDir() + "/big.png")) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String email = "tc.unverified@example.com";
        MainActivity activity = signedIn(email, 5);
        assertTrue(((ImageView) activity.findViewById(R.id.avatarView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editAvatarIcon).getVisibility());
        assertEquals("Your progress is saved to your account.\nSign in on another device to continue there.",
                text(activity, R.id.secondaryText));

        // Created before the clicks so that hasProfile can see events posted afterwards; stop is
        // called once the wait has succeeded.
        TestSupport.Events events = new TestSupport.Events();
        activity.findViewById(R.id.supportRow).performClick();
        // The support row starts an ACTION_VIEW intent instead of an in-app screen, and the test
        // reads it back from the shadow's started-activity queue.
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://www.vendor.example/support/", support.getDataString());

        activity.findViewById(R.id.changeEmailRow).performClick();
        TestSupport.waitUntil(() -> "We sent you a verification email.".equals(TestSupport.dialogMessage()));
        assertEquals(Boolean.TRUE, StubServer.getAccount(email));
        // Closing the answer hands the person on (ProfileEvent 2), as after a sign-in.
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> events.hasProfile(2));
        events.stop();

        // The email is verified and the name changed without the screen knowing; clicking the
        // account row makes the screen check again, after which the account and secondary rows
        // hide and the new stored name shows.
        FirebaseAuth.getInstance().setEmailVerified(email, true);
        AppPreferences.setUserDisplayName(context, "Tc Renamed");
        activity.findViewById(R.id.accountRow).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.accountRow).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.secondaryRow).getVisibility());
        assertEquals("Tc Renamed", text(activity, R.id.nameText));
    }

    /**
     * Creates the account with a fixed password and waits until FirebaseAuth reports it signed in,
     * then stores the profile fields and the provider number before starting the app; the display
     * name is always Tc Profile, whatever the email.
     */
    private MainActivity signedIn(String email, int provider) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        TestSupport.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        AppPreferences.setUserDisplayName(context, "Tc Profile");
        AppPreferences.setUserName(context, "tcprofile");
        AppPreferences.setUserEmail(context, email);
        AppPreferences.setSignInProvider(context, provider);
        return TestSupport.startApp();
    }

    private static String text(MainActivity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
