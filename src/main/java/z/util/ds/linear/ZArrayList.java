/*
 * An ArrayList subclass that adds no behaviour; Query and the tests build their lists from it.
 */
package z.util.ds.linear;

import java.util.ArrayList;

public class ZArrayList<T> extends ArrayList<T> {

	public ZArrayList() {
	}

	public ZArrayList(int initialCapacity) {
		super(initialCapacity);
	}
}
