/*
 * Declares an empty public class in the dataset package.
 */
package z.ml.dataset;

public class CSVDataSet {
}
