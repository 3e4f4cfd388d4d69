/*
 * Handles the server's reply to a password reset request. It reads the reply's code, ends the
 * progress dialog and passes the code to the activity to show as request type 3. Only when the
 * code is "100" does it dismiss the reset screen, using the email it was built with. readCode is
 * shared with VerificationEmailListener, so its empty-string fallback is what every unreadable
 * reply becomes on both paths.
 */
package com.norvotix.activities;

import com.android.volley.Response;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Takes the server's answer to a password reset request ({"code":"100"} when the reset email went
 * out), shows it and, on success, closes the password reset screen.
 */
public class PasswordResetListener implements Response.Listener<String> {
    private final AuthActivity activity;
    private final WeakReference<AuthActivity> reference;
    private final String email;

    public PasswordResetListener(AuthActivity activity, WeakReference<AuthActivity> reference, String email) {
        this.activity = activity;
        this.reference = reference;
        this.email = email;
    }

    @Override
    public void onResponse(String response) {
        // Skips UI work once the activity behind the WeakReference is gone.
        if (reference.get() == null) {
            return;
        }
        String code = readCode(response);
        activity.hideProgressDialog();
        activity.showServerResponse(reference.get(), code, 3);
        // readCode never returns null, so equals cannot throw here, and any code other than "100"
        // leaves the reset screen open.
        if (code.equals("100")) {
            activity.dismissPasswordResetFragment(email);
        }
    }

    /**
     * The "code" of a server answer; "" when the answer has none, which showServerResponse shows
     * as a failed request.
     */
    static String readCode(String response) {
        try {
            // A reply that is not a JSON object throws and ends in the catch. A JSON object
            // without "code" gets optString's empty default, so both cases reach the caller as "".
            return new JSONObject(response).optString("code");
        } catch (Exception e) {
            return "";
        }
    }
}
