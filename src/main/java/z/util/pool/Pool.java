/*
 * Defines what every pool shares: subclasses decide how getResource, returnResource, init and
 * clear use the idle queue and the manager. valueOf builds a pool purely from settings, so meta,
 * manager and buffer are set only after construction and are still null inside any constructor.
 */
package z.util.pool;

import java.util.Queue;

import z.util.factory.Meta;
import z.util.pool.imp.PoolManager;

/**
 * A pool of resources that its manager creates, checks and destroys. Pool.valueOf reads the
 * settings below from a Meta.
 */
public abstract class Pool<T> {

	public static final String CLASS = "pool.class";
	public static final String MANAGER = "pool.manager";
	public static final String BUFFER = "pool.buffer";
	public static final String INIT_SIZE = "pool.init.size";

	protected Meta meta;
	protected PoolManager<T> manager;
	/**
	 * the idle resources
	 */
	protected Queue<T> buffer;

	public abstract T getResource();

	public abstract void returnResource(T val);

	public abstract void init();

	public abstract void clear();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " = { idle = " + buffer.size() + " }";
	}

	/**
	 * Creates the class in pool.class by its no-arg constructor and hands it pool.manager and
	 * pool.buffer.
	 */
	public static Pool valueOf(Meta meta) throws Exception {
		// pool.class must be read with type class. Meta's typed only yields numbers, classes and
		// text, so the manager and the queue must be objects placed in the Meta as such.
		Pool pool = (Pool) ((Class) meta.getValueNoNull(CLASS)).newInstance();
		pool.meta = meta;
		pool.manager = (PoolManager) meta.getValueNoNull(MANAGER);
		pool.buffer = (Queue) meta.getValueNoNull(BUFFER);
		return pool;
	}
}
