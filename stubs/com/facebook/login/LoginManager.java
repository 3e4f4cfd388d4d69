// Stand-in for the Facebook SDK's login manager (not served). logInWithReadPermissions() starts the
// login screen for a result; the host (here Robolectric) answers with RESULT_OK and the extras
// "email" and "name" of the person who logged in, or with RESULT_CANCELED. The access token is
// JWT-shaped: base64url(header) + "." + base64url(claims) + "." with the claims sub, email and name.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xFB0;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Opens the login screen, asking for the given permissions (extra "permissions").
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Unlike the Facebook SDK, which opens its own login screen or a browser tab, this starts
        // a plain intent that the host must answer.
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * The login screen's result, once it reaches callbackManager, goes to callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("email") != null) {
                String token = makeToken(data.getStringExtra("email"), data.getStringExtra("name"));
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                callback.onError(new FacebookException("Facebook login failed: the login screen returned no account"));
            }
        });
    }

    private static String makeToken(String email, String name) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", email);
        claims.put("email", email);
        if (name != null) {
            claims.put("name", name);
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
