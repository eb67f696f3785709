/*
 * Unchecked, so PoolManager.create can throw it without declaring it.
 */
package z.util.pool.exception;

/**
 * A pooled resource could not be created.
 */
public class CreateException extends RuntimeException {

	public CreateException(String message) {
		super(message);
	}

	public CreateException(Throwable cause) {
		super(cause);
	}
}
