/*
 * A pool with no upper bound. All of its methods are synchronized on the pool, so only one thread
 * at a time touches the buffer and the manager through them.
 */
package z.util.pool;

/**
 * Grows on demand: a resource is created whenever no idle one is left. Resources are checked
 * when they come back, not when they are made, since a new one may connect only on first use.
 */
public class ElasticPool<T> extends Pool<T> {

	@Override
	public synchronized T getResource() {
		T val = buffer.poll();
		// An empty buffer makes poll return null, and that triggers a new resource.
		return val != null ? val : manager.create();
	}

	@Override
	public synchronized void returnResource(T val) {
		if (manager.check(val)) manager.destroy(val);
		else buffer.add(val);
	}

	/**
	 * Creates pool.init.size idle resources, none when absent.
	 */
	@Override
	public synchronized void init() {
		// pool.init.size must be read with type int, or the cast to Integer fails.
		for (int i = (Integer) meta.getValueOrDefault(INIT_SIZE, 0); i > 0; i--)
			buffer.add(manager.create());
	}

	/**
	 * Destroys every idle resource.
	 */
	@Override
	public synchronized void clear() {
		for (T val; (val = buffer.poll()) != null;)
			manager.destroy(val);
	}
}
