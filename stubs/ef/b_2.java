// Stand-in for the Google ID token credential (not served): reads the ID token from a custom
// credential's data.
package ef;

import android.os.Bundle;

public class b_2 {
    public static final String ID_TOKEN_KEY = "id_token";

    private final String idToken;

    private b_2(String idToken) {
        this.idToken = idToken;
    }

    public static b_2 c(Bundle data) {
        return new b_2(data.getString(ID_TOKEN_KEY));
    }

    public String d() {
        return idToken;
    }
}
