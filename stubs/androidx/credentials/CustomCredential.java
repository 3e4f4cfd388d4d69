// Stand-in for Credential Manager's custom credential (not served): a credential of a type the
// library itself does not define, such as a Google ID token.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
