// Stand-in for Firebase Auth's Google credential factory (not served).
package th;

public class c0_2 {
    /**
     * A google.com credential from the Google ID token; the access token is not used.
     */
    public static g_2 a(String idToken, String accessToken) {
        return new g_2("google.com", idToken);
    }
}
