/*
 * Packs two ints into one long and takes them back out.
 */
package z.util.math;

public final class Num {

	private Num() {
	}

	/**
	 * Packs two ints into one long: low32 gives low back, high32 gives high.
	 */
	public static long toLong(int low, int high) {
		// Masking low stops its sign bits from filling the high half. For example, low -1 and high
		// 0 give 4294967295, not -1.
		return ((long) high << 32) | (low & 0xffffffffL);
	}

	public static int low32(long value) {
		return (int) value;
	}

	public static int high32(long value) {
		return (int) (value >>> 32);
	}
}
