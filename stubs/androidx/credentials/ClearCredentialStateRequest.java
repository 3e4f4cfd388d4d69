// Stand-in for Credential Manager's request to clear the credential state (not served).
package androidx.credentials;

public class ClearCredentialStateRequest {
}
