/*
 * Declares the width and element-class queries that datasets and their sample containers answer.
 */
package z.ml.dataset;

public interface XY {
    public int xWidth();
    public int yWidth();
    public Class xClass();
    public Class yClass();
}
