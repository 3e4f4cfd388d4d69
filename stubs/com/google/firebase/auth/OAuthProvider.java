// Stand-in for Firebase Auth's OAuth provider and its builder (not served).
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthProvider {
    final String providerId;
    final Map<String, String> parameters = new HashMap<>();
    final List<String> scopes = new ArrayList<>();

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    /**
     * A builder for the provider with this id, e.g. "microsoft.com".
     */
    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {
        private final OAuthProvider provider;

        Builder(String providerId) {
            provider = new OAuthProvider(providerId);
        }

        /**
         * Adds a custom parameter of the sign-in request.
         */
        public Builder addCustomParameter(String key, String value) {
            provider.parameters.put(key, value);
            return this;
        }

        /**
         * Sets the scopes asked for.
         */
        public Builder setScopes(List<String> scopes) {
            provider.scopes.clear();
            provider.scopes.addAll(scopes);
            return this;
        }

        public OAuthProvider build() {
            return provider;
        }
    }
}
