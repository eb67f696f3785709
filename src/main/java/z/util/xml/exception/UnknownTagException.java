/*
 * Unchecked exception that puts MESSAGE in front of a supplied message.
 */
package z.util.xml.exception;

public class UnknownTagException extends RuntimeException {

public static final String MESSAGE = "UnknownTagException";
	
	/**
	 * Leaves the message null.
	 */
	public UnknownTagException() {
		
	}
	
	public UnknownTagException(String message) {
		super(MESSAGE + message);
	}
}
