/*
 * Exercises the sign-in prompt shown when the app starts: which options are visible, what each
 * sign-in button starts, and how the prompt leaves on back or on a ProfileEvent. The loadingShown
 * helper detects the activity's progress dialog by scanning the shown dialogs. The option loop
 * hides that dialog before each click, so a spinner left by one option cannot pass the check for
 * the next. Every test runs on Wi-Fi set by the @Before hook.
 */
package app.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import events.ProfileEvent;
import testing.TestSupport;

/**
 * The sign-in prompt, the app's first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInPromptTest {

    /**
     * The tag under which the prompt fragment is added; a null lookup means it has been removed.
     */
    private static final String PROMPT = "performance_sign_in_prompt_fragment_tag";

    @Before
    public void online() {
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void optionsShownAndEachStartsItsFlow() {
        MainActivity activity = TestSupport.startApp();
        for (int id : new int[]{R.id.hiddenBanner, R.id.hiddenLabel, R.id.extraOption}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.emailOption, R.id.socialOption, R.id.thirdPartyOption, R.id.registerOption,
                R.id.skipOption, R.id.signInOption}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        // Google: Credential Manager finds no Google account on the host, and the flow ends quietly.
        activity.findViewById(R.id.emailOption).performClick();
        // The click sets signInInProgress and shows the spinner at once; the wait then requires
        // the spinner to disappear when the flow ends without an account.
        assertTrue(activity.signInInProgress && loadingShown());
        TestSupport.waitUntil(() -> !loadingShown());

        // Facebook: its login screen is started for a result.
        activity.findViewById(R.id.socialOption).performClick();
        // This option only starts an external login activity for a result, so the check reads the
        // action of that intent and not a dialog.
        assertEquals("com.facebook.LOGIN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Microsoft, Yahoo, Apple: an OAuth sign-in is under way behind the progress dialog.
        for (int id : new int[]{R.id.thirdPartyOption, R.id.registerOption, R.id.skipOption}) {
            // Hidden first so that loadingShown is true only if this click opened a new spinner.
            activity.hideProgressDialog();
            activity.findViewById(id).performClick();
            assertTrue(loadingShown());
            // A pending auth result exists while the sign-in runs and is cleared when it ends, so
            // each option finishes before the next one starts.
            assertNotNull(FirebaseAuth.getInstance().getPendingAuthResult());
            TestSupport.waitUntil(() -> FirebaseAuth.getInstance().getPendingAuthResult() == null);
        }
        // None of these flows completes a sign-in.
        assertFalse(activity.isUserSignedIn());
    }

    @Test
    public void emailOpensSignInScreenBackRemovesPromptAndSignInClosesIt() {
        MainActivity activity = TestSupport.startApp();
        activity.findViewById(R.id.signInOption).performClick();
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("performance_sign_in_fragment_tag") instanceof SignInFragment);
        // The sign-in screen opens over the prompt, and the prompt stays in place.
        assertNotNull(find(activity, PROMPT));

        activity.findViewById(R.id.backButton).performClick();
        TestSupport.waitUntil(() -> find(activity, PROMPT) == null);

        // A fresh activity shows the prompt again; posting ProfileEvent 2 on the default EventBus
        // removes it without any click.
        MainActivity second = TestSupport.startApp();
        EventBus.getDefault().post(new ProfileEvent(2));
        TestSupport.waitUntil(() -> find(second, PROMPT) == null);
    }

    private static Object find(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Whether AuthActivity's progress dialog (the spinner of LoadingDialog) is showing.
     */
    private static boolean loadingShown() {
        // Checks isShowing as well, because the recorded list may still hold dialogs that were
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ViewGroup custom = dialog.findViewById(android.R.id.custom);
            // A dialog counts only when its android.R.id.custom container holds a ProgressBar as
            // first child, which tells the loading dialog apart from message dialogs.
            if (dialog.isShowing() && custom != null && custom.getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }
}
