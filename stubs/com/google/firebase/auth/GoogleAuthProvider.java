// Stand-in for Firebase Auth's Google credential factory (not served).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /**
     * A google.com credential from the Google ID token; the access token is not used.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
