/*
 * A HashMap subclass that adds no behaviour, only the two usual constructors.
 */
package z.util.ds.hash;

import java.util.HashMap;

public class ZHashMap<K, V> extends HashMap<K, V> {

	public ZHashMap() {
	}

	public ZHashMap(int initialCapacity) {
		super(initialCapacity);
	}
}
