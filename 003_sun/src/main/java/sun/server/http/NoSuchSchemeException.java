package sun.server.http;

/** Signals that a supplied URL does not use
    an implemented protocol.
*/

class NoSuchSchemeException extends Exception {
    /**
     * Keeps the message as given; raised where a URL's scheme has no handler.
     */
    public NoSuchSchemeException(String s) {
	super(s);
    }
}
