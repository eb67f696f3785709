/*
 * A three-argument function whose body may throw any checked exception.
 */
package z.util.function;

public interface TriProcessor<A, B, C, R> {
	public R process(A a, B b, C c) throws Exception;
}
