package sun.servlet.http;

import java.io.IOException;

/**
 * Thrown when a request is not of a legal form.
 */
public class InvalidRequestException extends IOException {

    /**
     * As an IOException it passes through callers that declare only I/O failures.
     */
    public InvalidRequestException() {
	super();
    }

    public InvalidRequestException(String s) {
	super(s);
    }
}
