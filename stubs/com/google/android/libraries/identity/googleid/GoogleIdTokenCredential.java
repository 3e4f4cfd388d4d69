// Stand-in for the Google ID token credential (not served): reads the ID token from a custom
// credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public class GoogleIdTokenCredential {
    public static final String ID_TOKEN_KEY = "id_token";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // A bundle without the token gives a null ID token, while the library throws
        // GoogleIdTokenParsingException.
        return new GoogleIdTokenCredential(data.getString(ID_TOKEN_KEY));
    }

    public String getIdToken() {
        return idToken;
    }
}
