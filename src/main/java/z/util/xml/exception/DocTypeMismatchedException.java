/*
 * Unchecked exception that puts the fixed MESSAGE label in front of any message it is given.
 */
package z.util.xml.exception;

public class DocTypeMismatchedException extends RuntimeException {
	
	public static final String MESSAGE = "DocTypeMismatchedException: ";
	
	/**
	 * The message stays null here.
	 */
	public DocTypeMismatchedException() {
		
	}
	
	public DocTypeMismatchedException(String message) {
		super(MESSAGE + message);
	}
}
