/*
 * Unchecked exception whose message constructor joins the MESSAGE label to the caller's text.
 */
package z.util.xml.exception;

public class TagMissedException extends RuntimeException {
	public static final String MESSAGE = "TagMissedException: ";
	
	public TagMissedException() {
		
	}
	
	public TagMissedException(String message) {
		super(MESSAGE + message);
	}
}
