/*
 * A three-argument action that returns nothing and throws no checked exception.
 */
package z.util.function;

public interface TriConsumer<A, B, C> {
	public void accept(A a, B b, C c);
}
