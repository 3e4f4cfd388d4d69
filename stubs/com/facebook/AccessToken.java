// Stand-in for the Facebook SDK's access token (not served): holds the token text the login
// screen's result gave.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    /**
     * The token text.
     */
    public String getToken() {
        return token;
    }
}
