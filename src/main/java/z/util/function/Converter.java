/*
 * A single-method text parser; Lang keeps one for each primitive and wrapper type.
 */
package z.util.function;

/**
 * Turns text into a value; the reverse of Stringer.
 */
public interface Converter<T> {
	public T convert(String value);
}
