/*
 * Helpers shared by the activity tests. startApp brings MainActivity up to the resumed state.
 * waitUntil is the one place where tests let the main looper run while network and background
 * threads finish. dialogMessage and dialog read Robolectric's latest AlertDialog. setConnection
 * sets the active network that the app's connectivity checks see. Events records EventBus posts
 * from its construction until stop().
 */
package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.norvotix.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import events.EventMessage;
import events.ProfileEvent;

/**
 * Shared steps of the tests: start the app, wait for work that ends on the main looper, read the
 * dialogs and record the events the app posts.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static MainActivity startApp() {
        // setup() runs create, start, postCreate, resume and visible, so the sign-in prompt
        // fragment is already added when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds. Network and
     * background work runs on real threads meanwhile.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10000 ms from the call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the first check lets work already queued satisfy the condition without
            // any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("condition not reached in time");
            }
            try {
                // The short sleep lets other threads make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The message of the latest dialog that is showing, or null.
     */
    public static String dialogMessage() {
        // The latest dialog may already be dismissed, hence the isShowing check.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static AlertDialog dialog() {
        // Unlike dialogMessage, this returns the latest dialog even after it is dismissed, or null
        // if none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * type: -1 offline, otherwise a ConnectivityManager network type (TYPE_MOBILE, TYPE_WIFI).
     */
    public static void setConnection(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other type installs a connected
        // NetworkInfo of that type, with subtype 0 and available set to true.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Records the ProfileEvents and EventMessages posted while registered.
     */
    public static class Events {
        public final List<ProfileEvent> profile = new ArrayList<>();
        public final List<EventMessage> messages = new ArrayList<>();

        public Events() {
            // Registers on the default bus as soon as it is constructed; each instance must be
            // stopped, or it keeps recording events from later tests.
            EventBus.getDefault().register(this);
        }

        /**
         * With no thread mode given, EventBus delivers on the posting thread.
         */
        @Subscribe
        public void onProfileEvent(ProfileEvent event) {
            profile.add(event);
        }

        @Subscribe
        public void onEventMessage(EventMessage event) {
            messages.add(event);
        }

        /**
         * A linear scan: true if any recorded event has the given type.
         */
        public boolean hasProfile(int type) {
            for (ProfileEvent event : profile) {
                if (event.getType() == type) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasMessage(int type) {
            for (EventMessage event : messages) {
                if (event.getType() == type) {
                    return true;
                }
            }
            return false;
        }

        public void stop() {
            // After stop() the lists keep what was recorded, so they can still be checked.
            EventBus.getDefault().unregister(this);
        }
    }
}
