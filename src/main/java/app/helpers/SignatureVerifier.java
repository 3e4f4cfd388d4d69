/*
 * Checks a Base64 SHA1withRSA signature over a string against a Base64 X.509-encoded RSA public
 * key. verifyPurchase rejects empty input, decodes the key and hands off to verify.
 */
package app.helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public abstract class SignatureVerifier {

    public static PublicKey decodePublicKey(String base64PublicKey) throws IOException {
        try {
            final byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA algorithm is treated as unrecoverable and is not reported as bad
            // input.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            // Malformed Base64, a key of the wrong type or a mismatched signature all end in false
            // rather than an exception.
            final byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            final Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // The data is hashed as bytes in the platform default charset, so the signer must have
            // encoded it the same way.
            signatureAlgorithm.update(signedData.getBytes());
            return signatureAlgorithm.verify(signatureBytes);
        } catch (IllegalArgumentException | NoSuchAlgorithmException | InvalidKeyException | SignatureException ignored) {
        }
        return false;
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            return false;
        }
        // Any empty argument returns false before decoding, but a key that decodes to an invalid
        // spec throws IOException to the caller.
        return verify(decodePublicKey(base64PublicKey), signedData, signature);
    }
}
