// Stand-in for the random-nonce helper the Google sign-in code calls (not served).
package sv;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Draws the bytes from one SecureRandom shared by all calls.
 */
public class c_2 {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A URL-safe Base64 text of byteCount random bytes.
     */
    public static String d(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
