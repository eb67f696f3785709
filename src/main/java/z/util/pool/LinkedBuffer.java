package z.util.pool;

import java.util.LinkedList;

/**
 * The idle resources of a pool, first in, first out.
 */
public class LinkedBuffer<T> extends LinkedList<T> {
}
