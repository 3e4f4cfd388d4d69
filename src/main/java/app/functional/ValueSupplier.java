/*
 * Single-method contract that produces an untyped value on demand from no input, so a lambda can
 * implement it.
 */
package app.functional;

public interface ValueSupplier{
	Object get();
}
