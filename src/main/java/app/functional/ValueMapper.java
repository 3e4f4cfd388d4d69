/*
 * Single-method contract that maps one untyped value to another, so a lambda can implement it.
 */
package app.functional;

public interface ValueMapper {
	Object apply(Object value);
}
