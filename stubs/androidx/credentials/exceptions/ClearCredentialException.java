// Stand-in for Credential Manager's clear-credential exception (not served).
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
}
