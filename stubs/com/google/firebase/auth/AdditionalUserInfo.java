// Stand-in for Firebase Auth's additional user info (not served): the provider's profile of the
// person and whether this sign-in created the account.
package com.google.firebase.auth;

import java.util.Map;

public class AdditionalUserInfo {
    private final Map<String, Object> profile;
    private final boolean isNewUser;

    AdditionalUserInfo(Map<String, Object> profile, boolean isNewUser) {
        this.profile = profile;
        this.isNewUser = isNewUser;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    public boolean isNewUser() {
        return isNewUser;
    }
}
