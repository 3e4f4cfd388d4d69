// Stand-in for the Facebook SDK's access token (not served): holds the token text the login
// screen's result gave.
package com.facebook;

public class a_2 {
    private final String token;

    public a_2(String token) {
        this.token = token;
    }

    /**
     * The token text.
     */
    public String n() {
        return token;
    }
}
