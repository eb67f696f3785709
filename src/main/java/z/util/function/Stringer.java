/*
 * A single-method formatter; the tests also use one to build a Redis key from an object.
 */
package z.util.function;

/**
 * Turns a value into its text form.
 */
public interface Stringer<T> {
	public String process(T value);
}
