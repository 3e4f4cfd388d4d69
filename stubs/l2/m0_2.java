// Stand-in for Credential Manager's custom credential (not served): a credential of a type the
// library itself does not define, such as a Google ID token.
package l2;

import android.os.Bundle;

public class m0_2 extends h_2 {
    public m0_2(String type, Bundle data) {
        super(type, data);
    }
}
