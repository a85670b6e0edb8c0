/*
 * Stand-in for the JDK 1.1 class sun.security.acl.AclEntryImpl, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package sun.security.acl;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The permissions of one user or group.
 */
public class AclEntryImpl implements AclEntry {

    private Principal user;
    private Vector permissionSet = new Vector(10, 10);
    private boolean negative = false;

    public AclEntryImpl(Principal user) {
	this.user = user;
    }

    public Principal getPrincipal() {
	return user;
    }

    public void setNegativePermissions() {
	negative = true;
    }

    public boolean isNegative() {
	return negative;
    }

    public boolean addPermission(Permission permission) {
	if (permissionSet.contains(permission))
	    return false;
	permissionSet.addElement(permission);
	return true;
    }

    public Enumeration permissions() {
	return permissionSet.elements();
    }

    /**
     * The entry as an ACL file line, e.g. "+User.bob=GET,POST" or "-Group.staff=PUT".
     */
    public String toString() {
	StringBuffer s = new StringBuffer();
	s.append(negative ? "-" : "+");
	s.append(user instanceof Group ? "Group." : "User.");
	s.append(user).append("=");
	for (Enumeration e = permissionSet.elements(); e.hasMoreElements(); ) {
	    s.append(e.nextElement());
	    if (e.hasMoreElements())
		s.append(",");
	}
	return s.toString();
    }
}
