// Stand-in for the Google ID option of Credential Manager (not served): what the app asks the
// Google ID token to carry.
package ef;

public class a_2 {
    private final String serverClientId;
    private final String nonce;

    private a_2(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public static class a_3 {
        private String serverClientId;
        private String nonce;

        /**
         * The host's account selector here lists every Google account it has, so the filter
         * changes nothing.
         */
        public a_3 b(boolean filterByAuthorizedAccounts) {
            return this;
        }

        public a_3 d(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public a_3 c(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public a_2 a() {
            return new a_2(serverClientId, nonce);
        }
    }
}
