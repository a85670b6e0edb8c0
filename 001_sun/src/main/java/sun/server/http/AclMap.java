package sun.server.http;

import java.security.acl.Acl;
import java.util.Hashtable;

/**
 * The ACLs loaded by the server, by their name "realm/aclName".
 */
public class AclMap {
    private Hashtable acls = new Hashtable();

    public Acl getAcl(String name) {
	// Null when no ACL has that name.
	return (Acl) acls.get(name);
    }

    void addAcl(Acl acl) {
	// An ACL with the same name replaces the earlier one.
	acls.put(acl.getName(), acl);
    }

    void removeAcl(String name) {
	acls.remove(name);
    }
}
