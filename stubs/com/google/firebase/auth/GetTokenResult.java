// Stand-in for Firebase Auth's ID token result (not served): a JWT-shaped token whose claims carry
// user_id, and the claims.
package com.google.firebase.auth;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class GetTokenResult {
    private final Map<String, Object> claims = new HashMap<>();
    private final String token;

    GetTokenResult(String uid, String email) {
        claims.put("user_id", uid);
        if (email != null) {
            claims.put("email", email);
        }
        // Unsigned (alg none), with no exp, iss or aud claims, unlike Firebase Auth's signed ID
        // tokens.
        token = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(new JSONObject(claims).toString()) + ".";
    }

    /**
     * The token text.
     */
    public String getToken() {
        return token;
    }

    /**
     * The claims.
     */
    public Map<String, Object> getClaims() {
        return claims;
    }

    static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
