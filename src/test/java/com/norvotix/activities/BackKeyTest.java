/*
 * Drives MainActivity from its start through the register prompt to the register and sign-in
 * screens, then calls onKeyDown directly and checks by fragment tag which auth screens remain.
 * Fragment changes land asynchronously, so every step is followed by waitUntil on a tag.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.R;
import events.ProfileEvent;
import testing.TestSupport;

/**
 * The back key closes the auth screens, the sign-in screen first.
 */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    @Test
    public void backKeyClosesTheSignInScreenThenTheRegisterScreen() {
        MainActivity activity = TestSupport.startApp();
        // The back button on the start prompt leads to the register prompt.
        activity.findViewById(R.id.backButton).performClick();
        TestSupport.waitUntil(() -> has(activity, "performance_register_prompt_fragment_tag"));
        activity.findViewById(R.id.signInOption).performClick();
        // As the existing-provider dialog's "sign in" does.
        EventBus.getDefault().post(new ProfileEvent(7, "tb.back@example.com"));
        TestSupport.waitUntil(() -> has(activity, "performance_sign_in_fragment_tag"));
        // The register screen stays underneath, so each back press has a screen left to close.
        assertTrue(has(activity, "performance_register_fragment_tag"));

        // A key other than back is not consumed and changes nothing.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(has(activity, "performance_sign_in_fragment_tag"));
        // Back is consumed and closes the top screen, sign-in, first.
        assertTrue(back(activity));
        TestSupport.waitUntil(() -> !has(activity, "performance_sign_in_fragment_tag"));
        assertTrue(has(activity, "performance_register_fragment_tag"));
        assertTrue(back(activity));
        TestSupport.waitUntil(() -> !has(activity, "performance_register_fragment_tag"));
    }

    private static boolean back(MainActivity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static boolean has(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
