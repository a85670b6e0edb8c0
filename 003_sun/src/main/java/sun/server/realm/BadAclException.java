/*
 * Realm exception for ACL files with illegal syntax or unresolvable entries.
 */
package sun.server.realm;

public
class BadAclException extends BadRealmException {
    public BadAclException(String msg) {
	super(msg);
    }
}
