// Stand-in for Credential Manager's request to clear the credential state (not served).
package l2;

public class a_2 {
}
