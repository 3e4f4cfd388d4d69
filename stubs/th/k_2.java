// Stand-in for Firebase Auth's Facebook credential factory (not served).
package th;

public class k_2 {
    public static g_2 a(String accessToken) {
        return new g_2("facebook.com", accessToken);
    }
}
