/*
 * Checked base exception for realm failures; the ACL, group and user variants extend it.
 */
package sun.server.realm;

public 
class BadRealmException extends Exception {
    public BadRealmException(String msg) {
	super(msg);
    }
}
