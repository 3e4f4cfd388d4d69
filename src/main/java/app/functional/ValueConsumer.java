/*
 * Single-method contract that takes one untyped value and returns nothing, so a lambda can
 * implement it.
 */
package app.functional;

public interface ValueConsumer {
	void accept(Object value);
}
