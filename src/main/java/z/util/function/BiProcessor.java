/*
 * A two-argument function whose body may throw any checked exception.
 */
package z.util.function;

public interface BiProcessor<A, B, R> {
	public R process(A a, B b) throws Exception;
}
