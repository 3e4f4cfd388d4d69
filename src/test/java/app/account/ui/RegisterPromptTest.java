/*
 * Checks the register prompt that appears when back is pressed on the sign-in prompt: its terms
 * links, the two screens it opens, and how leaving it ends the activity. Every step polls the
 * support fragment manager by tag through find, because fragment transactions complete
 * asynchronously; a null from find means the fragment has been removed.
 */
package app.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.R;
import testing.TestSupport;

/**
 * The register prompt, offered to a person who leaves the sign-in prompt signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterPromptTest {

    /**
     * RegisterFragment and EmailRegisterFragment are both added under this one tag, so the checks
     * tell them apart by type.
     */
    private static final String SCREEN = "performance_register_fragment_tag";

    @Test
    public void leavingSignInPromptShowsTermsAndOpensBothScreens() {
        MainActivity activity = TestSupport.startApp();
        activity.findViewById(R.id.backButton).performClick();
        // Back on the first screen swaps the prompts: the register prompt must be present and the
        // sign-in prompt gone.
        TestSupport.waitUntil(() -> find(activity, "performance_register_prompt_fragment_tag") != null
                && find(activity, "performance_sign_in_prompt_fragment_tag") == null);

        TextView terms = activity.findViewById(R.id.termsText);
        assertEquals("By continuing you accept our Terms & Privacy Policy.", terms.getText().toString());
        // The terms text carries two URLSpans, checked by position: index 0 is the terms page and
        // index 1 the privacy policy.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals("https://www.vendor.example/eula/", links[0].getURL());
        assertEquals("https://www.vendor.example/privacy-policy/", links[1].getURL());

        activity.findViewById(R.id.signInOption).performClick();
        TestSupport.waitUntil(() -> find(activity, SCREEN) instanceof RegisterFragment);
        // The back key closes the register screen and leaves the prompt.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Only the register screen goes away; the prompt has to stay, because its guest option is
        // clicked next.
        TestSupport.waitUntil(() -> find(activity, SCREEN) == null);

        activity.findViewById(R.id.guestOption).performClick();
        TestSupport.waitUntil(() -> find(activity, SCREEN) instanceof EmailRegisterFragment);
    }

    @Test
    public void leavingTheRegisterPromptEndsTheApp() {
        MainActivity activity = TestSupport.startApp();
        activity.findViewById(R.id.backButton).performClick();
        TestSupport.waitUntil(() -> find(activity, "performance_register_prompt_fragment_tag") != null
                && find(activity, "performance_sign_in_prompt_fragment_tag") == null);
        activity.findViewById(R.id.backButton).performClick();
        TestSupport.waitUntil(() -> find(activity, "performance_register_prompt_fragment_tag") == null);
        // A second back on the register prompt removes it and finishes the activity instead of
        // returning to the sign-in prompt.
        assertTrue(activity.isFinishing());
    }

    private static Fragment find(MainActivity activity, String tag) {
        // Returns null while no fragment has the tag, and the waits rely on that to detect
        // removal.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
