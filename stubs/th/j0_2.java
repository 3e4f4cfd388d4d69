// Stand-in for Firebase Auth's OAuth provider and its builder (not served).
package th;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class j0_2 {
    final String providerId;
    final Map<String, String> parameters = new HashMap<>();
    final List<String> scopes = new ArrayList<>();

    private j0_2(String providerId) {
        this.providerId = providerId;
    }

    /**
     * A builder for the provider with this id, e.g. "microsoft.com".
     */
    public static a_2 b(String providerId) {
        return new a_2(providerId);
    }

    public static class a_2 {
        private final j0_2 provider;

        a_2(String providerId) {
            provider = new j0_2(providerId);
        }

        /**
         * Adds a custom parameter of the sign-in request.
         */
        public a_2 a(String key, String value) {
            provider.parameters.put(key, value);
            return this;
        }

        /**
         * Sets the scopes asked for.
         */
        public a_2 c(List<String> scopes) {
            provider.scopes.clear();
            provider.scopes.addAll(scopes);
            return this;
        }

        public j0_2 b() {
            return provider;
        }
    }
}
