/*
 * Lets a caller ask any container how many elements it holds without knowing its type.
 */
package z.util.ds.imp;

/**
 * A container that reports its element count through number().
 */
public interface Numberable {
	public int number();
}
