/*
 * Holds two static lookups: text forms of values, and parsers from text to String, primitive and
 * wrapper types. toString and ARRAY_STRINGER call each other, so arrays nested to any depth are
 * joined element by element. Query uses getConverter to fill fields from column text.
 */
package z.util.lang;

import java.lang.reflect.Array;
import java.util.HashMap;

import z.util.function.Converter;
import z.util.function.Stringer;

public final class Lang {

	private static final Stringer VALUE_STRINGER = String::valueOf;

	/**
	 * Joins the elements with ", ", primitive arrays included; nested arrays are joined the same way.
	 */
	private static final Stringer ARRAY_STRINGER = new Stringer() {
		@Override
		public String process(Object array) {
			if (array == null) return "null";
			StringBuilder sb = new StringBuilder();
			for (int i = 0, len = Array.getLength(array); i < len; i++) {
				if (i != 0) sb.append(", ");
				// Array.get boxes primitive elements, so an int element prints through
				// String.valueOf. For example, {1, 2} gives "1, 2", and {{1}, {2, 3}} gives "1, 2,
				// 3".
				sb.append(Lang.toString(Array.get(array, i)));
			}
			return sb.toString();
		}
	};

	private static final HashMap<Class, Converter> CONVERTERS = new HashMap<Class, Converter>();

	static {
		// Text passes through unchanged, null included.
		CONVERTERS.put(String.class, value -> value);
		converter(Boolean.class, boolean.class, false, Boolean::valueOf);
		converter(Byte.class, byte.class, (byte) 0, Byte::valueOf);
		converter(Short.class, short.class, (short) 0, Short::valueOf);
		converter(Integer.class, int.class, 0, Integer::valueOf);
		converter(Long.class, long.class, 0L, Long::valueOf);
		converter(Float.class, float.class, 0f, Float::valueOf);
		converter(Double.class, double.class, 0., Double::valueOf);
		// Only the first character is kept; text with no characters makes charAt throw
		// StringIndexOutOfBoundsException.
		converter(Character.class, char.class, '\0', value -> value.charAt(0));
	}

	/**
	 * null converts to null for the wrapper, and to zero for the primitive type.
	 */
	private static void converter(Class wrapper, Class primitive, Object zero, Converter converter) {
		CONVERTERS.put(wrapper, value -> value == null ? null : converter.convert(value));
		// The parser only ever sees non-null text; text that does not parse, such as "x" for int,
		// throws NumberFormatException.
		CONVERTERS.put(primitive, value -> value == null ? zero : converter.convert(value));
	}

	private Lang() {
	}

	/**
	 * @return the component type, or null when clazz is no array
	 */
	public static Class isArray(Class clazz) {
		return clazz.getComponentType();
	}

	public static Stringer getStringer(Class clazz) {
		return isArray(clazz) == null ? VALUE_STRINGER : ARRAY_STRINGER;
	}

	public static String toString(Object value) {
		return value == null ? "null" : getStringer(value.getClass()).process(value);
	}

	/**
	 * @return the converter of String, a primitive type or its wrapper; null for any other class
	 */
	public static Converter getConverter(Class clazz) {
		return CONVERTERS.get(clazz);
	}
}
