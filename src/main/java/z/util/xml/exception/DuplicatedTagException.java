/*
 * Unchecked exception whose message constructor adds the MESSAGE constant before the caller's
 * text.
 */
package z.util.xml.exception;

public class DuplicatedTagException extends RuntimeException {

public static final String MESSAGE = "DuplcatedTagException: ";
	
	/**
	 * Leaves the message null.
	 */
	public DuplicatedTagException() {
		
	}
	
	public DuplicatedTagException(String message) {
		super(MESSAGE + message);
	}
}
