// Stand-in for Credential Manager's callback (not served): a result or an error.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E error);
}
