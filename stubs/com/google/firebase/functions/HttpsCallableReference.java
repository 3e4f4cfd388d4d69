// Stand-in for Cloud Functions for Firebase's callable (not served): runs EMAIL_get_provider against
// the Auth stand-in and referallink against the Auth and Realtime Database stand-ins.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInTasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class HttpsCallableReference {
    /**
     * Provider codes of EMAIL_get_provider, as AuthActivity.showExistingProviderDialog and the
     * providerName strings read them; an unknown email answers 2.
     */
    private static final Map<String, Integer> PROVIDER_CODES = new HashMap<>();

    static {
        PROVIDER_CODES.put("password", 1);
        PROVIDER_CODES.put("google.com", 3);
        PROVIDER_CODES.put("facebook.com", 4);
        PROVIDER_CODES.put("twitter.com", 5);
        PROVIDER_CODES.put("playgames.google.com", 6);
        PROVIDER_CODES.put("apple.com", 7);
        PROVIDER_CODES.put("microsoft.com", 8);
        PROVIDER_CODES.put("yahoo.com", 9);
    }

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        // Only a Map argument works here, unlike Cloud Functions, which accepts any JSON-encodable
        // value or null.
        Map<?, ?> args = (Map<?, ?>) data;
        switch (name) {
            case "EMAIL_get_provider":
                return StandInTasks.run(() -> {
                    Integer code = PROVIDER_CODES.get(FirebaseAuth.getInstance().providerOf(String.valueOf(args.get("email"))));
                    // getData gives this JSON text as a String, unlike Cloud Functions, where
                    // getData gives the decoded result value rather than the wrapping body.
                    return new HttpsCallableResult("{\"data\":" + (code == null ? 2 : code) + "}");
                });
            case "referallink":
                return referral(args);
            default:
                return StandInTasks.run(() -> {
                    // A plain Exception here, unlike Cloud Functions, which fails with a
                    // FirebaseFunctionsException of code NOT_FOUND.
                    throw new Exception("No callable function named " + name);
                });
        }
    }

    /**
     * Credits one reward per claim to the referring user under v1/users/<referralUserId>/cg/rf (rc
     * 1, rt raised by 1) and answers {"reward": 1}; an unknown or empty user id answers
     * {"error": {"code": 404}}. The third value, "rewardAmount", holds the email that
     * AuthActivity.restoreBackup sends and is not read.
     */
    private Task<HttpsCallableResult> referral(Map<?, ?> args) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        StandInTasks.post(() -> {
            String uid = args.get("referralUserId") == null ? "" : String.valueOf(args.get("referralUserId"));
            if (uid.isEmpty() || !FirebaseAuth.getInstance().hasUser(uid)) {
                source.setResult(error(404));
                return;
            }
            final DatabaseReference rf = FirebaseDatabase.getInstance().getReference("v1").child("users").child(uid).child("cg").child("rf");
            rf.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Long total = number(snapshot.child("rt").getValue());
                    Map<String, Object> update = new HashMap<>();
                    update.put("rc", 1);
                    update.put("rt", (total == null ? 0 : total) + 1);
                    rf.updateChildren(update).addOnCompleteListener(task -> {
                        HashMap<String, Object> answer = new HashMap<>();
                        answer.put("reward", 1);
                        source.setResult(new HttpsCallableResult(answer));
                    });
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    source.setException(new Exception(error.getMessage()));
                }
            });
        });
        return source.getTask();
    }

    private static HttpsCallableResult error(int code) {
        HashMap<String, Object> error = new HashMap<>();
        error.put("code", code);
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("error", error);
        return new HttpsCallableResult(answer);
    }

    private static Long number(Object value) {
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
