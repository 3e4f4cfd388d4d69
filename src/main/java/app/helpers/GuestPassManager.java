/*
 * Gates, counts and creates guest-pass invitations for the signed-in Firebase user. canInvite and
 * isShareAllowed decide locally whether inviting is allowed, using settings, a cached invited
 * count and an access check. fetchInvitedCount refreshes that cached count from the user's
 * Firestore profile and reports it to the listener given to setListener. createGuestPass writes a
 * new unused pass document and, once the write succeeds, opens the system share sheet with a link
 * whose code is the document id. Both Firebase calls do nothing when no user is signed in.
 */
package app.helpers;

import android.content.Context;
import android.content.Intent;

import app.R;
import app.data.DataStore;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.auth.FirebaseUser;

public class GuestPassManager {

    /**
     * Created only on the first setListener call; callbacks check it for null, so a count that
     * arrives before any listener is set is not reported.
     */
    private GuestPassHolder holder;

    private GuestPassHolder ensureHolder() {
        if (holder != null) return holder;
        return holder = new GuestPassHolder();
    }

    /**
     * The share check runs first, so DataStore is queried only when sharing is allowed; both must
     * pass.
     */
    public boolean canInvite(Context context) {
        return isShareAllowed(context) && DataStore.getInstance(context).hasAccess(AppUtils.getAccessKey(context));
    }

    /**
     * Passes only while the cached invited count is strictly below the configured limit: with a
     * limit of 3, counts 0 to 2 pass and 3 fails.
     */
    public boolean isShareAllowed(Context context) {
        return new AppSettings().isGuestPassEnabled(context)
                && AppPreferences.getGuestPassInvited(context) < new AppSettings().getGuestPassLimit(context);
    }

    /**
     * Asynchronous; the cached count changes only when the read succeeds and the profile map holds
     * guest_pass_invited.
     */
    public void fetchInvitedCount(Context context) {

        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            FirebaseFirestore.getInstance().collection("app")
                    .document("c_v1").collection("u").document(AppUtils.getUserId(context, user))
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                @SuppressWarnings("unchecked")
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot snap = task.getResult();
                        if (snap.exists() && snap.contains("profile")) {
                            Map<String, Object> data = (Map<String, Object>) snap.get("profile");
                            if (data != null && data.containsKey("guest_pass_invited")) {
                                // The value is parsed from its string form, so a stored whole
                                // number such as 5 is cached as 5.
                                AppPreferences.setGuestPassInvited(context, Integer.parseInt(String.valueOf(data.get("guest_pass_invited"))));
                            }
                        }
                    }
                    // Also reached when the read fails, in which case the listener gets the
                    // previously cached count.
                    if (holder != null && holder.listener != null) {
                        holder.listener.onInvited(AppPreferences.getGuestPassInvited(context));
                    }
                }
            });
        }
    }

    public void setListener(GuestPassListener listener) {
        ensureHolder().listener = listener;
    }

    /**
     * Any exception while building or launching the chooser is swallowed, so the caller gets no
     * sign that nothing was shown.
     */
    private void shareLink(Context context, String name, String code) {
        final String link = "https://invite.example/guestpass?code=" + code;
        try {
            Intent sendIntent = new Intent();
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String subject = context.getResources().getString(R.string.guest_pass_share_subject);
            String message = context.getResources().getString(R.string.guest_pass_share_message, name) + "\n" + link;

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.guest_pass_share_title)));
        } catch (Exception ignored) {
        }
    }

    public void createGuestPass(final Context context) {

        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final FirebaseFirestore database = FirebaseFirestore.getInstance();

            Map<String, Object> data = new HashMap<>();
            data.put("uid", AppUtils.getUserId(context, user));
            data.put("used", false);
            data.put("created", FieldValue.serverTimestamp());

            // The id is generated on the client before the write, so the same value serves as the
            // document key and as the invite code.
            final String docId = database
                    .collection("g_p").document().getId();
            database.collection("g_p")
                    .document(docId)
                    .set(data).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        // The user's email fills the name in the share message; a failed write
                        // shares nothing.
                        shareLink(context, user.getEmail(), docId);
                    }
                }
            });
        }
    }

    private static class GuestPassHolder {
        GuestPassListener listener;
    }

    public interface GuestPassListener {
        void onInvited(int current);
    }
}
