// Stand-in for Firebase Auth's credential (not served): a provider id and the provider's token.
package th;

public class g_2 {
    final String providerId;
    final String token;

    g_2(String providerId, String token) {
        this.providerId = providerId;
        this.token = token;
    }

    /**
     * The provider id, e.g. "google.com".
     */
    public String h0() {
        return providerId;
    }
}
