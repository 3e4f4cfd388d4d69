// Stand-in for Credential Manager's get-credential request (not served): the options asked for.
package androidx.credentials;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    final List<GetGoogleIdOption> options;

    private GetCredentialRequest(List<GetGoogleIdOption> options) {
        this.options = options;
    }

    public static class Builder {
        private final List<GetGoogleIdOption> options = new ArrayList<>();

        /**
         * Only Google ID options are taken, while the library accepts any CredentialOption.
         */
        public Builder addCredentialOption(GetGoogleIdOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(options));
        }
    }
}
