/*
 * Reads the Play install referrer once per signed-in user and, when it carries an ad click
 * identifier, merges its details into that user's Firestore tracking document.
 * trackInstallReferrer compares the current Firebase user with the user id stored in preferences,
 * opens an InstallReferrerClient connection, and on an OK response passes the ReferrerDetails
 * through trackReferrerDetails to sendReferrerToFirestore. That method adds the fields parsed by
 * parseReferrerParams and writes one map keyed by the package name. The stored tracked user id
 * prevents repeat work; it is set only when the referrer has no ad identifier or after Firestore
 * reports a successful write.
 */
package app.helpers;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.norvotix.activities.AuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.firestore.SetOptions;

import com.google.firebase.auth.FirebaseUser;

public class InstallReferrerTracker {

    public void trackInstallReferrer(final Context context) {

        FirebaseAuth auth = FirebaseAuth.getInstance();

        FirebaseUser session = auth.getCurrentUser();

        if (session != null) {
            final String userId = AppUtils.getUserId(context, session);
            if (userId != null) {

                final String trackedUserId = AppPreferences.getTrackedReferrerUserId(context);

                // The comparison ignores case; a null stored id (never tracked) or a different
                // signed-in user starts a new lookup, so switching users on one device causes
                // another upload.
                if (trackedUserId == null || !trackedUserId.equalsIgnoreCase(userId)) {

                    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

                    // The listener runs asynchronously once setup finishes, which is why context
                    // and userId are captured as finals.
                    referrerClient.startConnection(new InstallReferrerStateListener() {

                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {

                            // Any non-OK code skips reading the referrer and leaves the tracked id
                            // unset, so a later call tries again.
                            if(responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                                try {
                                    ReferrerDetails response = referrerClient.getInstallReferrer();
                                    trackReferrerDetails(InstallReferrerTracker.this, context, userId, response);
                                } catch (RemoteException e) {
                                    // The referrer service is unavailable; nothing is tracked
                                }
                            }
                            // Reached on both the OK and non-OK paths, including after a caught
                            // RemoteException, so the connection is released once setup reports
                            // back.
                            referrerClient.endConnection();
                        }

                        // A disconnect is not handled and no reconnect is attempted.
                        @Override
                        public void onInstallReferrerServiceDisconnected() {}
                    });
                }
            }
        }
    }

    // Helper method to parse referrer parameters from a URL string
    public final Map<String, String> parseReferrerParams(String referrerUrl) {
        Map<String, String> params = new HashMap<>();

        // A match is a key of characters other than & and =, then =, then a possibly empty value
        // up to the next &; "utm_source=google&gclid=abc" yields utm_source→google and gclid→abc.
        // Segments without = are skipped, a repeated key keeps its last value, and values are not
        // URL-decoded.
        Pattern pattern = Pattern.compile("([^&=]+)=([^&]*)");
        Matcher matcher = pattern.matcher(referrerUrl);
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2));
        }
        return params;
    }

    // Upload ad-attributed install referrer details to Firestore
    public final void sendReferrerToFirestore(final Context context, final String userId, ReferrerDetails referrerDetails) {

        // Returning here leaves the tracked id unset, so the next trackInstallReferrer call tries
        // again.
        if (context == null || userId == null || referrerDetails == null) {
            return;
        }

        String referrerUrl = referrerDetails.getInstallReferrer();
        // This is a substring test, so any of the three identifiers anywhere in the string counts.
        // Referrers without one are marked as tracked at once, so the Play service is not queried
        // again for this user.
        if (referrerUrl == null || (!referrerUrl.contains("gclid") && !referrerUrl.contains("fbclid") && !referrerUrl.contains("ttclid"))) {
            AppPreferences.setTrackedReferrerUserId(context, userId);
            return;
        }

        // The flag is set before the upload starts, so it stays true even if the Firestore write
        // later fails.
        AppPreferences.setAdClickInstall(context, true);

        Map<String, Object> data = new HashMap<>();

        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("referrer_click_timestamp_seconds", referrerDetails.getReferrerClickTimestampSeconds());
        extraInfo.put("install_begin_timestamp_seconds", referrerDetails.getInstallBeginTimestampSeconds());
        extraInfo.put("google_play_instant", referrerDetails.getGooglePlayInstantParam());
        extraInfo.put("referrer_click_timestamp_server_seconds", referrerDetails.getReferrerClickTimestampServerSeconds());
        extraInfo.put("install_begin_timestamp_server_seconds", referrerDetails.getInstallBeginTimestampServerSeconds());
        extraInfo.put("install_version", referrerDetails.getInstallVersion());

        // Parse referrer string
        Map<String, String> referrerParams = parseReferrerParams(referrerUrl);
        // Parsed keys share the map with the fixed fields, so a referrer parameter named like one
        // of them, such as install_version, replaces that value.
        if (!referrerParams.isEmpty()) {
            extraInfo.putAll(referrerParams);
        }

        // Nesting under the package name, together with SetOptions.merge below, keeps other
        // top-level fields already in the document.
        data.put(context.getPackageName(), extraInfo);

        // Only an AuthActivity context also receives the same info map for its own logging.
        if (context instanceof AuthActivity) {
            ((AuthActivity) context).logInstallReferrerInfo(extraInfo);
        }

        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseFirestore.collection("tracking").document(userId)
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // Because the user is marked only on success, a failed write is retried
                        // the next time tracking runs.
                        AppPreferences.setTrackedReferrerUserId(context, userId);
                    }
                });
    }

    // Forward the install referrer details for upload
    public static void trackReferrerDetails(InstallReferrerTracker referrerTracker, final Context context, final String userId, ReferrerDetails referrerDetails) {
        referrerTracker.sendReferrerToFirestore(context, userId, referrerDetails);
    }
}
