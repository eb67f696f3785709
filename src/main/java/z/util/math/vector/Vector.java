/*
 * Static helpers over arrays and maps: printing, an order check over an inclusive range, and
 * appending one line per entry.
 */
package z.util.math.vector;

import java.io.PrintStream;
import java.util.Map;

import z.util.lang.Lang;

public final class Vector {

	private Vector() {
	}

	/**
	 * Prints the elements on one line, separated by ", ".
	 */
	public static void println(PrintStream out, Object[] v) {
		out.println(Lang.toString(v));
	}

	/**
	 * @return true when v[low..high], both ends included, never decreases
	 */
	public static boolean isAscendingOrder(Comparable[] v, int low, int high) {
		// The loop stops at high - 1 because each step compares v[i] with v[i + 1]. When low
		// equals high there is a single element and the result is true; a null element throws.
		for (int i = low; i < high; i++)
			if (v[i].compareTo(v[i + 1]) > 0) return false;
		return true;
	}

	/**
	 * Appends one "key = value" line per entry.
	 */
	public static void appendLn(StringBuilder sb, Map map) {
		for (Object e : map.entrySet()) {
			Map.Entry entry = (Map.Entry) e;
			sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		}
	}
}
