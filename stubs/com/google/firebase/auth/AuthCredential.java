// Stand-in for Firebase Auth's credential (not served): a provider id and the provider's token.
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;
    final String token;

    AuthCredential(String providerId, String token) {
        this.providerId = providerId;
        this.token = token;
    }

    /**
     * The provider id, e.g. "google.com".
     */
    public String getProvider() {
        return providerId;
    }
}
