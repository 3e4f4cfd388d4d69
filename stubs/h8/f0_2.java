// Stand-in for the Facebook SDK's login result (not served).
package h8;

import com.facebook.a_2;

public class f0_2 {
    private final a_2 accessToken;

    public f0_2(a_2 accessToken) {
        this.accessToken = accessToken;
    }

    public a_2 a() {
        return accessToken;
    }
}
