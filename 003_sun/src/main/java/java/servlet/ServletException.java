package java.servlet;

/**
 * Thrown by a servlet that cannot do its work.
 */
public class ServletException extends Exception {

    /**
     * The message is what getMessage returns.
     */
    public ServletException(String msg) {
	super(msg);
    }

    public ServletException() {
	super();
    }
}
