/**
 * Used to pass an error code along with the exception message.
 */

public final class ErrorCodeException extends Exception {
	/**
	 * An error code. Meaning depends on task, and must be set manually by the code that throws the exception.
	 */
	public int code;

	/** 
	 * Combined error code and exception message. 
	 * @param errorCode The error code associated with this exception
	 * @param errorText A descriptive error message
	 */
	public ErrorCodeException(int errorCode, String errorText) {
		super(errorText);
		// Kept as a public field so callers can read it, or set it after construction.
		code = errorCode;
	}
}
