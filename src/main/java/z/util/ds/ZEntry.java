/*
 * A mutable pair without equals or hashCode, so two entries compare by identity.
 */
package z.util.ds;

/**
 * A plain key-value pair with public fields.
 */
public class ZEntry<K, V> {
	public K key;
	public V value;

	public ZEntry() {
	}

	public ZEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}
}
