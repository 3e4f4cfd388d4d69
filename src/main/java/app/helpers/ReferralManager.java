/*
 * Keeps a referral status string in AppPreferences and moves it between states based on a Firebase
 * callable function, a Realtime Database read and a deep link HTTP request. Stored values include
 * "not_referred", "referred", "referred_not_informed" and "error_<code>"; any other value is
 * treated by isActiveReferral as an active referral. requestReferralReward claims a reward,
 * updates the status and then notifies the optional SuccessCallback in the holder. syncRewards
 * credits reward growth from the database into preferences, and sendInvitedByRequest asks a deep
 * link service for an invite URL whose reply shareReferralLink turns into a share chooser.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvotix.activities.AuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import dialogs.AlertDialogHelper;

import events.EventMessage;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import resources.R;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import org.greenrobot.eventbus.EventBus;

public class ReferralManager {

    /**
     * Registered through setSuccessListener; requestReferralReward calls it only after a
     * successful call that returned non-null data.
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * Created lazily, so holder stays null until a listener is set; callers must check both holder
     * and listener before invoking.
     */
    public static class ReferralListenerHolder {
        public SuccessCallback listener;
    }

    public final String defaultStatus = "referred_not_informed";
    public ReferralListenerHolder holder;

    public final ReferralListenerHolder getOrCreateHolder() {
        if (holder == null) {
            holder = new ReferralListenerHolder();
        }
        return holder;
    }

    public void setSuccessListener(SuccessCallback callback) {
        getOrCreateHolder().listener = callback;
    }

    // Check if referral link is available
    public boolean isReferAvailable(Context context) {

        // A null status means nothing is stored, which counts as unavailable.
        String referStatus = AppPreferences.getReferStatus(context);

        return referStatus != null && isActiveReferral(referStatus);
    }

    // Check if the user has any referral status other than not referred
    public boolean hasReferralRecord(Context context) {

        String referStatus = AppPreferences.getReferStatus(context);

        // Any stored value except "not_referred" counts, including "error_<code>" and
        // "referred_not_informed".
        return referStatus != null && !referStatus.equalsIgnoreCase("not_referred");
    }

    public void markNotReferred(Context context) {
        AppPreferences.setReferStatus(context, "not_referred");
    }

    // Save the referral status
    public void saveReferralStatus(Context context, String status) {
        AppPreferences.setReferStatus(context, status);
    }

    // Save the referral error
    public void saveReferralError(Context context, int code) {
        // For example, code 3 is stored as "error_3"; getReferralErrorCode parses it back and
        // isActiveReferral treats it as inactive.
        AppPreferences.setReferStatus(context, "error_" + code);
    }

    /**
     * Both this and markReferredNotInformed notify an AuthActivity context through logReferee
     * before writing the status.
     */
    public void markReferred(Context context) {
        if (context instanceof com.norvotix.activities.AuthActivity) {
            ((com.norvotix.activities.AuthActivity) context).logReferee();
        }

        AppPreferences.setReferStatus(context, "referred");
    }

    public void markReferredNotInformed(Context context) {
        if (context instanceof com.norvotix.activities.AuthActivity) {
            ((com.norvotix.activities.AuthActivity) context).logReferee();
        }

        AppPreferences.setReferStatus(context, "referred_not_informed");
    }

    // Check if the referral link is active
    public final boolean isActiveReferral(String status) {
        // Any status outside the fixed set is active: a stored value "abc123" is active,
        // "referred" or "error_5" is not. The error test is a case-sensitive substring match,
        // unlike the case-insensitive equality tests, and status must be non-null.
        return  !status.equalsIgnoreCase("not_referred") &&
                !status.equalsIgnoreCase("referred_not_informed") &&
                !status.equalsIgnoreCase("referred") &&
                !status.contains("error_");
    }

    // Check if the user is referred but not yet informed
    public boolean isReferredNotInformed(Context context) {
        String status = AppPreferences.getReferStatus(context);
        return status != null && status.equalsIgnoreCase("referred_not_informed");
    }

    // Share the referral link returned by the deep link API
    public static void shareReferralLink(final Context context, final boolean activity, final String response) {

        try
        {
            // Expects a JSON object with an integer "code" and a string "url"; a code other than 1
            // shares nothing, and a missing key or non-JSON text falls to the outer catch.
            JSONObject data = new JSONObject(response);
            int code = data.getInt("code");
            if(code == 1)
            {
                Uri uri = Uri.parse(data.getString("url"));
                if(uri == null)
                    return;
                try
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.ResfSubj));
                    // The link is inserted into the message resource as its format argument.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.ResfMess, uri.toString()));

                    // When activity is true the context is cast to Activity, and the chooser
                    // result comes back to that Activity with request code 888.
                    if(activity)
                        ((Activity)context).startActivityForResult(Intent.createChooser(shareIntent,context.getResources().getString(R.string.AuthShare)), 888);
                    else
                        context.startActivity(Intent.createChooser(shareIntent,context.getResources().getString(R.string.AuthShare)));
                }
                catch (Exception e)
                {
                    // The share sheet could not be opened; nothing is shared.
                }
            }
        }
        catch (Exception e)
        {
            // Malformed responses are ignored
        }
    }

    // Call the referral function to claim the referral reward
    public void requestReferralReward(final Context context, String userId, String reward) {

        Map<String, String> args = new HashMap<>();
        args.put("referralUserId", userId);
        args.put("rewardAmount", reward);   // The reward for the referral

        FirebaseFunctions functions = FirebaseFunctions.getInstance();

        // The function name must match the deployed callable exactly as written.
        functions.getHttpsCallable("referallink")
        .call(args)
        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>()
        {
            @Override
            public void onComplete(Task<HttpsCallableResult> task)
            {
                // On failure the exception text is shown in a dialog, the status stays unchanged
                // and the success listener is not called.
                if (!task.isSuccessful())
                {
                    Exception e = task.getException();

                    if (e != null)
                    {
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                        String subject = context.getResources().getString(R.string.bugTitle);
                        String text = e.toString();
                        alertDialogHelper.showMessage(context, subject, text);
                    }
                    return;
                }

                HttpsCallableResult result = task.getResult();
                // Null data returns without changing the status or calling the listener.
                if( result.getData() == null )
                    return;

                HashMap<String, Object> data = (HashMap<String, Object>) result.getData();

                // Without a "reward" key the status becomes "referred", then an "error" map with a
                // "code" overwrites it, so {error:{code:4}} ends as "error_4". With a "reward" key
                // the status becomes "referred_not_informed", which isReferredNotInformed reports
                // later.
                if(data == null || !data.containsKey("reward"))
                {
                    markReferred(context);

                    if( data != null && data.containsKey("error"))
                    {

                        HashMap<String, Object> error = (HashMap<String, Object>)data.get("error");
                        if(error != null && error.containsKey("code"))
                            saveReferralError(context, Integer.parseInt(String.valueOf(error.get("code"))));
                    }
                }
                else
                {
                    markReferredNotInformed(context);
                }

                // Reached on both the reward and the no-reward path.
                if(getHolder(ReferralManager.this) != null && getHolder(ReferralManager.this).listener != null) {
                    getHolder(ReferralManager.this).listener.onSuccess();
                }
            }
        });
    }

    public static ReferralListenerHolder getHolder(ReferralManager manager) {
        return manager.holder;
    }

    // Sync the referral reward and update both the local cache and the remote "rv" to "rt"
    public void syncRewards(Context context) {

        // The context must be an AuthActivity, because it is cast to obtain the current user.
        FirebaseUser session = ((AuthActivity)context).getCurrentUser();
        if(session != null)
        {
            // Reads the node v1/users/<user id>/cg/rf once; the same reference is reused below to
            // write rv.
            final DatabaseReference refReference = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, session))
                    .child("cg").child("rf");

            refReference.addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // A result arriving after the context is no longer active is dropped.
                    if(!AppUtils.isContextActive(context))
                        return;

                    if(snapshot.getValue() == null)
                        return;

                    // An rc value of 1 marks the user as referred before the rewards are compared.
                    if (snapshot.child("rc").getValue() != null && Integer.parseInt(String.valueOf(snapshot.child("rc").getValue())) == 1) {
                        markReferred(context);
                    }

                    // A missing rt or rv counts as 0; rv records how much of rt has already been
                    // credited locally.
                    int remoteReward = snapshot.child("rt").getValue() != null ? Integer.parseInt(String.valueOf(snapshot.child("rt").getValue())) : 0;
                    int storedReward = snapshot.child("rv").getValue() != null ? Integer.parseInt(String.valueOf(snapshot.child("rv").getValue())) : 0;

                    // Only the increase is credited: rt 50 and rv 30 adds 20 to the stored reward,
                    // writes rv as 50 so the next sync adds nothing, and posts event 17. If rt is
                    // not above rv nothing is added.
                    if (remoteReward > storedReward) {

                        AppPreferences.addReferralReward(context, remoteReward - storedReward);

                        Map<String, Object> taskMap = new HashMap<>();
                        taskMap.put("/rv/", remoteReward);
                        // No completion listener is attached to this update.
                        refReference.updateChildren(taskMap);

                        EventBus.getDefault().post(new EventMessage(17));
                    }

                    // The total is set to rt on every snapshot that has data, even when nothing
                    // was credited.
                    AppPreferences.setReferralRewardTotal(context, remoteReward);
                }

                // A cancelled read is ignored and changes nothing.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    public int getReferralErrorCode(Context context) {
        // -1 is returned when no error status is stored or the remainder does not parse;
        // "error_12" gives 12.
        int errorCode = -1;
        try {
            String status = AppPreferences.getReferStatus(context);
            if (status != null && status.contains("error_")) {
                String code = status.replace("error_", "");
                errorCode = Integer.parseInt(code);
            }
        } catch (Exception ignored) {}
        return errorCode;
    }

    public String getReferralStatus(Context context) {
        return AppPreferences.getReferStatus(context);
    }

    public void sendInvitedByRequest(final Context context, String inviteCode, final boolean activity) {

        // A connection type of 0 leads to the no-internet dialog instead of a request.
        if (AppUtils.getConnectionType(context) != 0) {
            String key = "invitedby";
            String value = inviteCode;
            String subject = context.getResources().getString(R.string.ResfSubjInvByFriend);
            String memo = context.getResources().getString(R.string.ResfMessBodyInvByFriend);
            String imageUrl = "https://static.langapp.example/app/resources/logo.png";

            // The request carries the key "invitedby" with the invite code as its value; if the
            // built body is null, getBody sends no body.
            final JSONObject body = AppUtils.buildDeepLinkRequest(context, key, value, subject, memo, imageUrl);

            String url = "https://deeplink.langapp.example/api/v1";

            // A response goes to shareReferralLink, while a network error goes to ignoreError,
            // which does nothing, so no dialog is shown.
            StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                    response -> shareReferralLink(context, activity, response),
                    volleyError -> ignoreError(volleyError)) {
                @Override
                public byte[] getBody() {
                    try {
                        return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Exception exception) {
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");

                    return params;
                }
            };
            // Each call creates its own request queue.
            Volley.newRequestQueue(context).add(jsonRequest);
        }
        else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showMessage(context, context.getString(R.string.title_no_internet_conection), context.getString(R.string.msg_no_internet_conection));
        }
    }

    static public void ignoreError(VolleyError ignored) {}

}
