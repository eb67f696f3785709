/*
 * An IllegalArgumentException subclass that carries only a message; ExRandom throws it.
 */
package z.util.lang.exception;

/**
 * Short name for IllegalArgumentException.
 */
public class IAE extends IllegalArgumentException {

	public IAE(String message) {
		super(message);
	}
}
