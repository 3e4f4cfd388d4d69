/*
 * Covers ReferralManager, GuestPassManager and InstallReferrerTracker against Firebase Auth,
 * Realtime Database, Firestore and StubServer. The static helpers create accounts with unique
 * addresses, read database nodes and Firestore documents, and block on each asynchronous result
 * with TestSupport.waitUntil. eventsBefore is taken when each test instance is built, so logged
 * only looks at analytics events from that test. Tests that sign in leave the account signed in,
 * and the @After hook signs out so the next test starts without a user.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.DataStore;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import referrer.InstallReferrerService;
import server.StubServer;
import testing.TestSupport;

/**
 * Referrals, guest passes and install referrer tracking against the Firebase stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralsTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * A fresh ReferralManager for each test, since JUnit builds one instance per test method.
     */
    private final ReferralManager referrals = new ReferralManager();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static String newEmail() {
        // nanoTime makes every address distinct, so repeated sign-ups never meet an address
        // already registered during the run.
        return "u" + System.nanoTime() + "@example.com";
    }

    /**
     * Creates an account, which stays signed in; returns its uid.
     */
    private static String signUp(String email) {
        // Waits only for completion; the account must have been created, or getCurrentUser is null
        // at the return.
        Task<?> task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        TestSupport.waitUntil(task::isComplete);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static DatabaseReference rewards(String uid) {
        // The rewards node of one user, under v1/users/<uid>/cg/rf, whose rt and rv children the
        // sync tests use.
        return FirebaseDatabase.getInstance().getReference("v1").child("users").child(uid).child("cg").child("rf");
    }

    private static Object read(DatabaseReference ref) {
        DataSnapshot[] got = {null};
        // A single-value listener delivers one snapshot; the array carries it out of the callback,
        // and the wait blocks until it arrives.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestSupport.waitUntil(() -> got[0] != null);
        return got[0].getValue();
    }

    private static DocumentSnapshot document(String collection, String id) {
        // Blocks until the Firestore get completes and returns its snapshot, which may describe a
        // document that does not exist.
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        TestSupport.waitUntil(task::isComplete);
        return task.getResult();
    }

    /**
     * Initialised with the other fields when JUnit builds the instance, so it counts only the
     * events logged before this test's body.
     */
    private final int eventsBefore = FirebaseAnalytics.getInstance(ctx).getEvents().size();

    private boolean logged(String event) {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(ctx).getEvents();
        return events.subList(eventsBefore, events.size()).stream().anyMatch(e -> e.first.equals(event));
    }

    private static Intent shared(Intent chooser) {
        // The shared content arrives wrapped in a chooser, and the intent inside it is the
        // EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void referralStatusRules() {
        assertFalse(referrals.hasReferralRecord(ctx));
        // A stored code makes a referral available; markNotReferred removes the record; REFERRED
        // keeps a record but ends availability; and a stored error code also blocks it.
        referrals.saveReferralStatus(ctx, "friendCode42");
        assertTrue(referrals.isReferAvailable(ctx));
        referrals.markNotReferred(ctx);
        assertFalse(referrals.hasReferralRecord(ctx));
        referrals.saveReferralStatus(ctx, "REFERRED");
        assertFalse(referrals.isReferAvailable(ctx));
        assertTrue(referrals.hasReferralRecord(ctx));
        referrals.saveReferralError(ctx, 403);
        assertFalse(referrals.isReferAvailable(ctx));
        assertEquals(403, referrals.getReferralErrorCode(ctx));
        // markReferredNotInformed also resets the stored error code to -1.
        referrals.markReferredNotInformed(ctx);
        assertTrue(referrals.isReferredNotInformed(ctx));
        assertEquals(-1, referrals.getReferralErrorCode(ctx));
        // a claim naming no account gets no reward: the callable's error code is kept
        boolean[] done = {false};
        // The listener runs even when the claim is refused, which is what lets the wait end.
        referrals.setSuccessListener(() -> done[0] = true);
        referrals.requestReferralReward(ctx, "nobody" + System.nanoTime(), newEmail());
        TestSupport.waitUntil(() -> done[0]);
        assertEquals("error_404", referrals.getReferralStatus(ctx));
    }

    /**
     * A referred person (the status holds the referrer's id) signs in from a prompt; the claim goes
     * out with the stored email, and the referrer's next sync credits the reward.
     */
    @Test
    public void referredSignInCreditsTheReferrer() {
        String referrerEmail = newEmail();
        String referrer = signUp(referrerEmail);
        String email = newEmail();
        signUp(email);
        // The referee signs out, so the app starts on the prompt with the referrer's uid as the
        // stored status.
        FirebaseAuth.getInstance().signOut();
        referrals.saveReferralStatus(ctx, referrer);
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = TestSupport.startApp();
        TestSupport.Events events = new TestSupport.Events();
        // Provider 4 signs in with the password from signUp, and the test waits for message 17 on
        // the event bus before checking the status.
        activity.signInWithEmailPassword(4, email, "secret1");
        TestSupport.waitUntil(() -> events.hasMessage(17));
        events.stop();
        // After the claim the status reads referred_not_informed and a REFEREE analytics event has
        // been logged.
        assertEquals("referred_not_informed", referrals.getReferralStatus(activity));
        assertTrue(logged("REFEREE"));

        FirebaseAuth.getInstance().signOut();
        activity.signInWithEmailPassword(4, referrerEmail, "secret1");
        TestSupport.waitUntil(() -> referrer.equals(AppPreferences.getUserId(activity)));
        // Once the referrer's id is stored, a sync credits the single referral as a reward of 1.
        referrals.syncRewards(activity);
        TestSupport.waitUntil(() -> AppPreferences.getReferralReward(activity) == 1);
    }

    @Test
    public void rewardSyncCreditsOnlyWhatIsNew() {
        String uid = signUp(newEmail());
        Map<String, Object> stored = new HashMap<>();
        stored.put("rt", 5);
        stored.put("rv", 3);
        // With rt 5 and rv 3, 5 − 3 = 2 rewards have not been credited yet.
        rewards(uid).updateChildren(stored);
        MainActivity activity = TestSupport.startApp();
        TestSupport.Events events = new TestSupport.Events();
        referrals.syncRewards(activity);
        TestSupport.waitUntil(() -> events.hasMessage(17));
        events.stop();
        // The first sync raised rv to rt, so the second sync finds nothing new and the stored
        // reward stays at 2.
        assertEquals("5", String.valueOf(read(rewards(uid).child("rv"))));
        referrals.syncRewards(activity);
        // Reading the node waits for a database round trip after the second sync, before the
        // reward is checked.
        read(rewards(uid));
        assertEquals(2, AppPreferences.getReferralReward(activity));
    }

    @Test
    public void inviteLinkIsSharedOnlineAndOfflineTheDialogShows() throws Exception {
        StubServer.start();
        MainActivity activity = TestSupport.startApp();
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        referrals.sendInvitedByRequest(activity, "INV42", true);
        IntentForResult[] started = {null};
        // Polls the started-for-result queue; the assignment inside the lambda keeps the entry
        // that ended the wait.
        TestSupport.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(888, started[0].requestCode);
        String text = shared(started[0].intent).getStringExtra(Intent.EXTRA_TEXT);
        // Cuts the first numbered deep link out of the shared text; StubServer returns the request
        // that created the link, and its value is the invite code.
        String link = text.replaceAll("(?s).*(https://deeplink\\.langapp\\.example/l/\\d+).*", "$1");
        assertEquals("INV42", new JSONObject(StubServer.getDeepLinkRequest(link)).getString("value"));
        // Connection type -1 reports no network, so the second send shows the no-internet dialog
        // instead of sharing.
        TestSupport.setConnection(-1);
        referrals.sendInvitedByRequest(activity, "INV42", true);
        assertEquals(activity.getString(app.R.string.msg_no_internet_conection), TestSupport.dialogMessage());
    }

    @Test
    public void guestPassNeedsTheSwitchALimitLeftAndAPurchase() {
        // With a user id stored, sharing is allowed, but inviting also needs a purchase.
        ctx.getSharedPreferences("app_preferences", 0).edit().putString("user_id", "buyer1").commit();
        GuestPassManager passes = new GuestPassManager();
        assertTrue(passes.isShareAllowed(ctx));
        assertFalse(passes.canInvite(ctx));
        // Recording a purchase under the access key enables invites.
        DataStore.getInstance(ctx).recordPurchase(AppUtils.getAccessKey(ctx));
        assertTrue(passes.canInvite(ctx));
        // Three invites reach the limit; setting guest_pass_limit to 4 reopens it, and
        // guest_pass_enabled false closes it whatever the count.
        AppPreferences.setGuestPassInvited(ctx, 3);
        assertFalse(passes.canInvite(ctx));
        ctx.getSharedPreferences("app_preferences", 0).edit().putInt("guest_pass_limit", 4).commit();
        assertTrue(passes.canInvite(ctx));
        ctx.getSharedPreferences("app_preferences", 0).edit().putBoolean("guest_pass_enabled", false).commit();
        assertFalse(passes.canInvite(ctx));
    }

    @Test
    public void guestPassCountIsReadAndANewPassIsShared() {
        String uid = signUp(newEmail());
        Map<String, Object> profile = new HashMap<>();
        profile.put("profile", Map.of("guest_pass_invited", 2));
        // The Firestore profile at app/c_v1/u/<uid> holds guest_pass_invited 2 under profile.
        FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(uid).set(profile);
        MainActivity activity = TestSupport.startApp();
        GuestPassManager passes = new GuestPassManager();
        int[] invited = {-1};
        passes.setListener(count -> invited[0] = count);
        // fetchInvitedCount reports through the listener and also stores the count in
        // AppPreferences.
        passes.fetchInvitedCount(activity);
        TestSupport.waitUntil(() -> invited[0] >= 0);
        assertEquals(2, invited[0]);
        assertEquals(2, AppPreferences.getGuestPassInvited(activity));
        passes.createGuestPass(activity);
        Intent[] started = {null};
        TestSupport.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        String text = shared(started[0]).getStringExtra(Intent.EXTRA_TEXT);
        // The pass id is everything after code= in the shared text, and its g_p document records
        // the creator's uid with used set to false.
        DocumentSnapshot pass = document("g_p", text.substring(text.indexOf("code=") + 5));
        assertEquals(uid, pass.get("uid"));
        assertEquals(false, pass.get("used"));
    }

    /**
     * Registers the Play Store's install-referrer service, which knows this app's referrer.
     */
    private void playStoreKnows(String referrer) {
        // A package entry that declares the referrer service lets the install-referrer client find
        // the service and bind to it.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        ServiceInfo service = new ServiceInfo();
        service.packageName = store.packageName;
        service.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        store.services = new ServiceInfo[]{service};
        shadowOf(ctx.getPackageManager()).installPackage(store);
        InstallReferrerService binder = new InstallReferrerService();
        // The recorded referrer has click time 100 and install time 200; the click time is checked
        // later in the uploaded details.
        binder.recordInstall(ctx.getPackageName(), referrer, 100, 200, false, 101, 201, "1.0");
        ComponentName name = new ComponentName(store.packageName, service.name);
        // Binding to that component with the BIND_GET_INSTALL_REFERRER_SERVICE action returns this
        // binder.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(name), name, binder);
    }

    @Test
    public void adClickReferrerIsUploadedAfterSignIn() {
        String email = newEmail();
        String uid = signUp(email);
        FirebaseAuth.getInstance().signOut();
        // This referrer carries a gclid, unlike the plain one in the next test.
        playStoreKnows("utm_source=google&gclid=abc123");
        MainActivity activity = TestSupport.startApp();
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        // Provider 0 signs in with email and password, and tracking is done once the tracked
        // referrer user id equals this uid.
        activity.signInWithEmailPassword(0, email, "secret1");
        TestSupport.waitUntil(() -> uid.equals(AppPreferences.getTrackedReferrerUserId(activity)));
        // The details sit in tracking/<uid>, under a field named after the app's package.
        Map<?, ?> details = (Map<?, ?>) document("tracking", uid).get(ctx.getPackageName());
        assertEquals("abc123", details.get("gclid"));
        assertEquals(100L, details.get("referrer_click_timestamp_seconds"));
        assertTrue(logged("install_referrer_info"));
    }

    @Test
    public void plainReferrerIsOnlyRemembered() {
        String uid = signUp(newEmail());
        playStoreKnows("utm_source=newsletter");
        // Called directly while signed in: the user is marked as tracked, but a referrer without a
        // gclid writes no tracking document.
        new InstallReferrerTracker().trackInstallReferrer(ctx);
        TestSupport.waitUntil(() -> uid.equals(AppPreferences.getTrackedReferrerUserId(ctx)));
        assertFalse(document("tracking", uid).exists());
    }
}
