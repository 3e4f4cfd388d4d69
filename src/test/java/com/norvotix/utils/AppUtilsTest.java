/*
 * One test covering three AppUtils rules the account screens rely on. Closing a fragment leaves it
 * in place when the activity is null or finishing. The email check accepts plus tags and
 * subdomains but rejects domains without a dot, spaces and null. The active network maps to 0 when
 * offline, 1 on mobile and 2 on Wi-Fi.
 */
package com.norvotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.TestSupport;

/**
 * The rules of AppUtils that the account screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void fragmentClosingEmailCheckAndConnectionType() {
        // A detached fragment (no activity) and a finishing activity are left alone.
        AppUtils.closeFragment(null, new Fragment());
        // Passing a null activity must not throw.
        AppUtils.removeFragment(null, new Fragment());
        MainActivity activity = TestSupport.startApp();
        Fragment prompt = activity.getSupportFragmentManager().findFragmentByTag("performance_sign_in_prompt_fragment_tag");
        // After finish() the closing calls below meet a finishing activity.
        activity.finish();
        AppUtils.closeFragment(activity, prompt);
        AppUtils.removeFragment(activity, prompt);
        // A condition that is already true makes waitUntil idle the main looper exactly once, so
        // any removal posted by the calls above has run before the check.
        TestSupport.waitUntil(() -> true);
        assertTrue(prompt.isAdded());

        assertTrue(AppUtils.isValidEmail("tc.user+1@mail.example.com"));
        assertFalse(AppUtils.isValidEmail("tc.user@example"));
        assertFalse(AppUtils.isValidEmail("tc user@example.com"));
        // null is rejected without throwing.
        assertFalse(AppUtils.isValidEmail(null));

        Context context = RuntimeEnvironment.getApplication();
        TestSupport.setConnection(-1);
        // setConnection(-1) clears the active network, which must read as 0.
        assertEquals(0, AppUtils.getConnectionType(context));
        TestSupport.setConnection(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, AppUtils.getConnectionType(context));
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        assertEquals(2, AppUtils.getConnectionType(context));
    }
}
