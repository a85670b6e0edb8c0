/*
 * Subclass of BadRealmException that carries only a message.
 */
package sun.server.realm;

public
class BadUserException extends BadRealmException {
    public BadUserException(String msg) {
	super(msg);
    }
}
