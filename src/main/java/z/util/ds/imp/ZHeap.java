package z.util.ds.imp;

import z.util.math.vector.Vector;

/**
 * 堆
 * 
 * @param <T>
 */
public interface ZHeap<T> {
	
	/**
	 * 查看最小值
	 * 
	 * @return
	 */
	public T findMin();
	
	/**
	 * 移除最小值
	 * @return
	 */
	public T removeMin();
	// =======================================================
	/**
	 * 检查一个堆是否符合 有序
	 * @param heap
	 * @param size
	 * @return
	 */
	public static boolean isHeap(ZHeap heap,int size){
		if(heap==null){
			throw new NullPointerException();
		}
		// This check empties the heap: size elements are removed and printed, then tested for
		// ascending order.
		Comparable[] v = new Comparable[size];
		
		for(int i=0;i<size;i++){
			v[i] = (Comparable) heap.removeMin();
		}
		Vector.println(System.out, v);
		return Vector.isAscendingOrder(v, 0, size-1);
	}
}
