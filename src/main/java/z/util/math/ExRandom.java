/*
 * Draws random ints over closed ranges, either single values or sets of distinct values taken by a
 * partial shuffle of 0..up.
 */
package z.util.math;

import java.util.Random;

import z.util.lang.exception.IAE;

/**
 * Random numbers over closed ranges: up is the last value that may come.
 */
public class ExRandom {

	private final Random random = new Random();

	/**
	 * @return a uniform int in 0..up, up included
	 */
	public int nextInt(int up) {
		return random.nextInt(up + 1);
	}

	/**
	 * @return size distinct ints from 0..up, in random order
	 */
	public int[] nextNRIntVector(int size, int up) {
		if (size > up + 1) throw new IAE("size > up + 1: not enough distinct values");
		int[] all = new int[up + 1];
		for (int i = 0; i <= up; i++) all[i] = i;
		// partial shuffle: all[0..size-1] are drawn without repeat
		for (int i = 0; i < size; i++) {
			// j lies in i..up, so each step swaps in one value not drawn yet. For up = 4 and size
			// = 2, step 0 picks from all five values and step 1 from the four left.
			int j = i + random.nextInt(up + 1 - i);
			int t = all[i];
			all[i] = all[j];
			all[j] = t;
		}
		int[] v = new int[size];
		System.arraycopy(all, 0, v, 0, size);
		return v;
	}
}
