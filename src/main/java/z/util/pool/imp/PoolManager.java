/*
 * ElasticPool calls create when no idle resource is left, check on every return, and destroy after
 * a failed check and in clear.
 */
package z.util.pool.imp;

/**
 * Makes, checks and destroys the resources of a pool.
 */
public interface PoolManager<T> {

	public T create();

	/**
	 * true when the resource is unusable and must be destroyed
	 */
	public boolean check(T val);

	public void destroy(T val);
}
