/*
 * Tests ZHeap.isHeap by adapting java.util queues as heaps: a PriorityQueue passes and ends up
 * drained, while a FIFO deque that returns 1, 4, 2 fails.
 */
package z.util.ds.imp;

import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.Queue;

import org.junit.Test;

public class ZHeapTest {

	/**
	 * findMin peeks and removeMin polls the wrapped queue, so each removal through the adapter
	 * also consumes the queue.
	 */
	static ZHeap<Integer> over(Queue<Integer> q) {
		return new ZHeap<Integer>() {
			public Integer findMin() {
				return q.peek();
			}
			public Integer removeMin() {
				return q.poll();
			}
		};
	}

	@Test
	public void isHeapChecksTheRemovalOrder() {
		Queue<Integer> heap = new PriorityQueue<>(Arrays.asList(5, 3, 8, 1, 3));
		assertTrue(ZHeap.isHeap(over(heap), 5));
		assertTrue(heap.isEmpty());
		assertFalse(ZHeap.isHeap(over(new ArrayDeque<>(Arrays.asList(1, 4, 2))), 3));
	}
}
