/*
 * Tests the progress upload and the progress merge at sign-in, using a ProgressDatabase opened on
 * the same application context as the app, so the rows the test writes are the rows the app reads.
 * Each test picks a connection, puts level archives on StubServer and progress rows in the local
 * database, starts MainActivity, then waits for downloads or server writes that finish on other
 * threads. Local archives live under the files directory as Levels/<language>/<course>/<item>.zip.
 * StubServer serves them from levels/<language>/<course>/<item>.zip under a temporary folder.
 * Remote progress sits in Firebase under v1/users/<id>/progress, keyed language_course_level_item.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import app.R;
import bc.ProgressDatabase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import server.StubServer;
import testing.TestSupport;

/**
 * The progress upload with its content sync, and the progress sync of a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressSyncTest {

    /**
     * Written as selected_language_id before each test; it is the first part of every progress key
     * and archive path, so 7 gives keys like "7_2_3_9" and paths like "Levels/7/2/5.zip".
     */
    private static final int LANGUAGE = 7;
    /**
     * Content of every archive the test writes, on the server or on disk; downloads are compared
     * against it byte for byte.
     */
    private static final byte[] LEVEL = {'P', 'K', 3, 4, 42};

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ProgressDatabase progress = new ProgressDatabase(context);

    /**
     * commit() writes synchronously, so the course is stored before any test starts the app.
     */
    @Before
    public void courseChosen() throws Exception {
        // The course being learned (chosen on a screen outside this project).
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putInt("selected_language_id", LANGUAGE).commit();
    }

    @After
    public void signOut() {
        // FirebaseAuth.getInstance() is shared across tests, so a user left signed in would carry
        // into the next one.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void uploadMarksItemsAndDownloadsTheirLevelsOnWifi() throws Exception {
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = startWithProgress();
        activity.uploadProgressData();
        // After the upload, item (2,4,6), set to state 2, reads 5, while the phrases item (3,2,1)
        // keeps its 2.
        assertEquals(5, progress.getState(LANGUAGE, 2, 4, 6, false));
        assertEquals(2, progress.getState(LANGUAGE, 3, 2, 1, false));
        // Only item 5's archive is served, so Levels/7/2/5.zip is the only file that can arrive;
        // (3,2,1) has nothing on the server and stays absent.
        TestSupport.waitUntil(() -> AppUtils.isLevelZipDownloaded(context, LANGUAGE, 2, 5));
        assertArrayEquals(LEVEL, Files.readAllBytes(new File(context.getFilesDir(), "Levels/7/2/5.zip").toPath()));
        assertFalse(AppUtils.isLevelZipDownloaded(context, LANGUAGE, 3, 1));
    }

    @Test
    public void offlineNothingIsDownloadedAndOnMobileTheDownloadIsAskedFirst() throws Exception {
        // -1 makes setConnection clear the active network, so this upload runs offline.
        TestSupport.setConnection(-1);
        MainActivity activity = startWithProgress();
        activity.uploadProgressData();
        assertEquals(5, progress.getState(LANGUAGE, 2, 4, 6, false));
        // Offline, the local states change just as on Wi-Fi, but no dialog is shown.
        assertNull(TestSupport.dialogMessage());

        TestSupport.setConnection(ConnectivityManager.TYPE_MOBILE);
        activity.uploadProgressData();
        // On mobile the upload shows this dialog first, and the download waits for the answer.
        assertEquals("Create an account to keep your progress?", TestSupport.dialogMessage());
        // The pause gives any download on another thread time to land, so the next assertion shows
        // nothing was fetched before the click.
        Thread.sleep(300);
        assertFalse(AppUtils.isLevelZipDownloaded(context, LANGUAGE, 2, 5));
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> AppUtils.isLevelZipDownloaded(context, LANGUAGE, 2, 5));
    }

    @Test
    public void signInMergesRemoteProgressAndUploadsLocal() {
        // Progress of this returning user: one item on another device, one on this one.
        String userId = returningUserWithServerProgress();
        progress.setState(LANGUAGE, 3, 2, 4, 2);

        TestSupport.Events events = new TestSupport.Events();
        // Events records only what the sign-in posts.
        signInWithMicrosoft(TestSupport.startApp());
        events.stop();
        // The sign-in must post a ProfileEvent of type 2 with value 1.
        assertTrue(events.profile.stream().anyMatch(e -> e.getType() == 2 && e.getValue() == 1));
        // The remote key 7_2_3_9 = 5 written by returningUserWithServerProgress has been merged
        // into the local row (2,3,9).
        assertEquals(5, progress.getState(LANGUAGE, 2, 3, 9, false));
        // A one-element array lets the anonymous listener hand the snapshot value back to the test
        // thread's wait loop.
        Object[] remote = {null};
        FirebaseDatabase.getInstance().getReference("v1").child("users").child(userId).child("progress").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                remote[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestSupport.waitUntil(() -> remote[0] != null);
        // Firebase returns whole numbers as Long, so the local state 2 of (3,2,4) is expected as
        // 2L under the key "7_3_2_4".
        assertEquals(2L, ((Map<?, ?>) remote[0]).get(LANGUAGE + "_3_2_4"));
    }

    @Test
    public void signInDownloadsTheLevelsOfTheMergedProgress() throws Exception {
        // Only item 9's archive is served, so its download can only come from the merged remote
        // row (2,3,9).
        serve("levels/7/2/9.zip");
        returningUserWithServerProgress();
        signInWithMicrosoft(TestSupport.startApp());
        TestSupport.waitUntil(() -> AppUtils.isLevelZipDownloaded(context, LANGUAGE, 2, 9));
    }

    /**
     * Signs a user in and out; the server then holds its progress of another device: words, level
     * 3, item 9 waits for its content. Returns the user's id.
     */
    private String returningUserWithServerProgress() {
        // The first sign-in creates the user; its id is read from AppPreferences before signing
        // out so the second sign-in in the test is a returning user.
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        signInWithMicrosoft(TestSupport.startApp());
        String userId = AppPreferences.getUserId(context);
        FirebaseAuth.getInstance().signOut();
        Object[] written = {null};
        // Writes straight to the remote progress, as another device would; the listener sets
        // written on success or failure alike, so the wait only proves the write finished.
        FirebaseDatabase.getInstance().getReference("v1").child("users").child(userId).child("progress")
                .updateChildren(Collections.singletonMap(LANGUAGE + "_2_3_9", 5)).addOnCompleteListener(task -> written[0] = task);
        TestSupport.waitUntil(() -> written[0] != null);
        return userId;
    }

    private void signInWithMicrosoft(MainActivity activity) {
        // The account type is the provider name; clicking thirdPartyOption picks up the
        // microsoft.com account, as ProviderSignInTest shows.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("tb.sync@microsoft.com", "microsoft.com"));
        activity.findViewById(R.id.thirdPartyOption).performClick();
        // The sign-in is complete once the profile fragment is tagged in.
        TestSupport.waitUntil(() -> ProviderSignInTest.profileShown(activity));
    }

    /**
     * Words, level 4: item 5 waits for its content (state 5), item 6 is done (state 2) and its level
     * archive is here. Phrases, level 2: item 1 is done, without its archive. The server has the
     * archive of item 5.
     */
    private MainActivity startWithProgress() throws Exception {
        serve("levels/7/2/5.zip");
        MainActivity activity = TestSupport.startApp();
        // setState takes language, course, level, item and state.
        progress.setState(LANGUAGE, 2, 4, 5, 5);
        progress.setState(LANGUAGE, 2, 4, 6, 2);
        progress.setState(LANGUAGE, 3, 2, 1, 2);
        // Only item 6's archive is put on disk; mkdirs creates Levels/7/2 first, because
        // Files.write does not create parent folders.
        File archive = new File(context.getFilesDir(), "Levels/7/2/6.zip");
        archive.getParentFile().mkdirs();
        Files.write(archive.toPath(), LEVEL);
        return activity;
    }

    /** Puts a level archive on the stand-in content server and starts it. */
    private void serve(String path) throws Exception {
        File served = new File(server.getRoot(), path);
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), LEVEL);
        // The property is set before StubServer.start() so the server sees this test's content
        // root when it starts.
        System.setProperty("stub.server.content.dir", server.getRoot().getPath());
        StubServer.start();
    }
}
