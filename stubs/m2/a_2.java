// Stand-in for Credential Manager's clear-credential exception (not served).
package m2;

public class a_2 extends Exception {
}
