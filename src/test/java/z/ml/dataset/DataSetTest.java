/*
 * Checks sampling, conversion, splitting, clearing and printing on the iris rows, loading them
 * fresh before every test. Pairing is checked through a lookup from sepal_length to type: an x
 * whose type differs from its y means the x and y arrays drifted apart.
 */
package z.ml.dataset;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import z.ml.dataset.DataSet.TrainTestArray;
import z.ml.dataset.DataSet.TrainTestPairs;
import z.ml.dataset.DataSet.XYArray;
import z.ml.dataset.DataSet.XYPair;
import z.util.db.jdbc.connection.ConnectionFactory;
import z.util.ds.linear.ZArrayList;

/**
 * Runs against the iris table that .ci/run loads: 9 rows, 3 of each type, in insertion order.
 */
public class DataSetTest {

	static final double LAST = 7.1; // sepal_length of the last row

	JDBCDataSet<double[], String> iris;
	/** sepal_length, unique per row, to the row's type: checks that x and y stay paired */
	final Map<Double, String> types = new HashMap<>();

	/**
	 * Shared with JDBCDataSetTest: each row becomes four doubles for x and the type text for y.
	 */
	static JDBCDataSet<double[], String> iris() throws Exception {
		JDBCDataSet<double[], String> ds = new JDBCDataSet<>();
		ds.setNC(ConnectionFactory.valueOf("z/util/db/jdbc/conf/mysql-conf.xml"))
				.setQuery("select * from data_mining2.iris")
				.setFormatter(new JDBCDataSet.JDBCFormatter<double[], String>() {
					public double[] formatX(ResultSet rs) throws Exception {
						return new double[]{rs.getDouble("sepal_length"), rs.getDouble("sepal_width"),
								rs.getDouble("petal_length"), rs.getDouble("petal_width")};
					}
					public String formatY(ResultSet rs) throws Exception {
						return rs.getString("type");
					}
				});
		return ds;
	}

	@Before
	public void load() throws Exception {
		iris = iris();
		assertEquals(9, iris.load());
		// Filled straight from the loaded buffers, index by index, before any test reorders or
		// clears them.
		for (int i = 0; i < 9; i++) types.put(iris.bufferX.get(i)[0], iris.bufferY.get(i));
	}

	void assertPaired(Object x, Object y) {
		assertEquals(types.get(((double[]) x)[0]), y);
	}

	HashSet<Double> assertPaired(Object[] xs, Object[] ys) {
		HashSet<Double> seen = new HashSet<>();
		for (int i = 0; i < xs.length; i++) {
			assertPaired(xs[i], ys[i]);
			// Collects each x's sepal_length so callers can count distinct samples or look for one
			// in particular.
			seen.add(((double[]) xs[i])[0]);
		}
		return seen;
	}

	@Test
	public void samplesWithRepeatReachTheLastOne() {
		// With repeats allowed, 200 draws miss a given row with chance (8/9)^200, about 6e-11. So
		// finding LAST shows the last index can be drawn.
		XYPair[] pairs = iris.xyPairs(200);
		HashSet<Double> seen = assertPaired(DataSet.xArray(pairs), DataSet.yArray(pairs));
		assertTrue(seen.contains(LAST));
		XYArray arr = iris.xyArray(200, true);
		assertTrue(assertPaired(arr.x, arr.y).contains(LAST));
	}

	@Test
	public void samplesWithoutRepeatAreDistinct() {
		// Drawing all 9 rows without repeat must give each row once; asking for 10 exceeds the
		// rows and must throw.
		XYPair[] pairs = iris.xyPairs(9, false);
		assertEquals(9, assertPaired(DataSet.xArray(pairs), DataSet.yArray(pairs)).size());
		XYArray arr = iris.xyArray(9, false, double[].class, String.class);
		assertEquals(9, assertPaired(arr.x, arr.y).size());
		try {
			iris.xyPairs(10, false);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void samplingErrors() {
		try {
			iris.xyPairs(0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// An empty set whose load adds nothing, so sampling from it must fail with a message
		// asking for load.
		DataSet<Object, Object, Object> empty = new DataSet<Object, Object, Object>(new ZArrayList(), new ZArrayList()) {
			public int load() {
				return 0;
			}
		};
		try {
			empty.xyArray(1, true, Object.class, Object.class);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("load data first"));
		}
	}

	@Test
	public void conversionsKeepOrderAndPairs() {
		XYPair[] pairs = iris.xyPairs(9, false);
		XYArray arr = DataSet.toXYArray(pairs);
		XYPair[] back = DataSet.toXYPairs(arr);
		Object[] xs = DataSet.xArray(pairs), ys = DataSet.yArray(pairs);
		for (int i = 0; i < 9; i++) {
			// assertSame rather than assertEquals: the conversions must move the same x and y
			// objects, not copies.
			assertSame(pairs[i].x, arr.x[i]);
			assertSame(pairs[i].y, arr.y[i]);
			assertSame(pairs[i].x, back[i].x);
			assertSame(pairs[i].y, back[i].y);
			assertSame(pairs[i].x, xs[i]);
			assertSame(pairs[i].y, ys[i]);
		}
	}

	@Test
	public void splitsLeadingTestSetThenTrainSet() {
		XYPair[] xy = new XYPair[9];
		for (int i = 0; i < 9; i++) xy[i] = new XYPair(iris.bufferX.get(i), iris.bufferY.get(i));

		// 0.3 of 9 is 2.7. The test expects 2, so the share is cut down, and the test part comes
		// before the train part.
		TrainTestPairs pairs = DataSet.splitTrainTestPairs(xy, 0.3); // test 2, train 7
		assertArrayEquals(Arrays.copyOfRange(xy, 0, 2), pairs.test);
		assertArrayEquals(Arrays.copyOfRange(xy, 2, 9), pairs.train);

		XYArray arr = DataSet.toXYArray(xy);
		// With gcd 2, both sizes must be multiples of 2: test stays 2 and train drops from 7 to 6,
		// taken from index 2 onward.
		TrainTestArray split = DataSet.splitTrainTestArray(arr, 0.3, 2); // train cut to 6
		assertArrayEquals(Arrays.copyOfRange(arr.x, 0, 2), split.test.x);
		assertArrayEquals(Arrays.copyOfRange(arr.y, 2, 8), split.train.y);
	}

	@Test
	public void splitErrors() {
		XYPair[] xy = DataSet.toXYPairs(DataSet.toXYArray(iris.xyPairs(4, false)));
		// gcd <= 0, testp <= 0, testSize < gcd, trainSize < gcd
		double[] testp = {0.5, 0., 0.1, 1.};
		int[] gcd = {0, 1, 1, 1};
		// For 4 pairs, 0.1 gives a test part of 0 and 1.0 leaves a train part of 0, each below gcd
		// 1.
		for (int i = 0; i < testp.length; i++) {
			try {
				DataSet.splitTrainTestPairs(xy, testp[i], gcd[i]);
				fail("testp " + testp[i] + " gcd " + gcd[i]);
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			// A single pair at 0.5 yields a test part of 0.
			DataSet.splitTrainTestPairs(new XYPair[]{xy[0]}, 0.5);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void clearRemovesPairsFromBothBuffers() {
		ArrayList<double[]> xs = new ArrayList<>(iris.bufferX);
		ArrayList<String> ys = new ArrayList<>(iris.bufferY);
		iris.clear(0.25); // 2 of 9
		assertEquals(7, iris.number());
		assertEquals(7, iris.bufferY.size());
		iris.clear(0.01); // rounds to 0, raised to 1
		assertEquals(6, iris.number());
		assertPaired(iris.bufferX.toArray(), iris.bufferY.toArray());
		try {
			// A zero share is refused rather than removing nothing.
			iris.clear(0);
			fail();
		} catch (IllegalArgumentException e) {
		}

		// the 2 cleared are a random pick: each sample is among them about 2 times in 9
		HashMap<Double, Integer> cleared = new HashMap<>();
		for (int t = 0; t < 1000; t++) {
			// Each trial restores all 9 rows from the saved copies before clearing 2 again.
			iris.clear();
			iris.bufferX.addAll(xs);
			iris.bufferY.addAll(ys);
			iris.clear(0.25);
			HashSet<Double> kept = assertPaired(iris.bufferX.toArray(), iris.bufferY.toArray());
			for (Double x : types.keySet()) if (!kept.contains(x)) cleared.merge(x, 1, Integer::sum);
		}
		// Over 1000 trials at 2 in 9, each row is cleared about 222 times; the bound of 100
		// catches a pick that rarely or never reaches some rows.
		for (Double x : types.keySet()) assertTrue(x + " cleared " + cleared.get(x), cleared.getOrDefault(x, 0) > 100);
	}

	@Test
	public void toStringShowsClassesWidthsAndFirstFiveSamples() {
		String s = iris.toString();
		assertTrue(s.contains("number = 9"));
		assertTrue(s.contains("xClass = class [D\txWidth = 4"));
		assertTrue(s.contains("yClass = class java.lang.String\tyWidth = 0"));
		assertTrue(s.contains("X=[6.4, 3.2, 4.5, 1.5], Y=[Iris-versicolor]\n"));
		// 6.9 must not appear anywhere; the test relies on this to show that the listing stops
		// before the later rows.
		assertFalse(s.contains("6.9"));

		XYPair pair = new XYPair(new int[]{1, 2}, "a");
		// Both x and y are printed in brackets, whether or not they are arrays.
		assertEquals("X=[1, 2], Y=[a]", pair.toString());
		XYArray arr = new XYArray(new double[][]{{1, 2}}, new String[]{"b"});
		assertTrue(arr.toString().contains("xClazz = class [D\txWidth = 2"));
		assertTrue(arr.toString().contains("X=[1.0, 2.0], Y=[b]"));
	}
}
