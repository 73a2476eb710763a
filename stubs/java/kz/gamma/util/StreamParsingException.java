package kz.gamma.util;

/**
 * Stand-in for the provider library's StreamParsingException: a stream could not be parsed.
 */
public class StreamParsingException extends Exception {

	public StreamParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
