/*
 * Realm exception for group lines naming neither a user nor a group.
 */
package sun.server.realm;

public
class BadGroupException extends BadRealmException {
    public BadGroupException(String msg) {
	super(msg);
    }
}
