/*
 * Stand-in for the JDK 1.1 class sun.security.acl.GroupImpl, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package sun.security.acl;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A named group of principals; a member may itself be a group.
 */
public class GroupImpl implements Group {

    private Vector members = new Vector(10, 10);
    private String group;

    public GroupImpl(String group) {
	this.group = group;
    }

    /**
     * A principal with this group's name is added here too; the JDK's GroupImpl throws
     * IllegalArgumentException instead.
     */
    public boolean addMember(Principal user) {
	if (members.contains(user))
	    return false;
	members.addElement(user);
	return true;
    }

    public boolean removeMember(Principal user) {
	return members.removeElement(user);
    }

    public boolean isMember(Principal member) {
	return isMember(member, new Vector(10, 10));
    }

    /*
     * Searches the member groups too; "seen" holds the groups already
     * searched, so that groups holding each other end the search.
     */
    private boolean isMember(Principal member, Vector seen) {
	if (members.contains(member))
	    return true;
	seen.addElement(this);
	for (Enumeration e = members.elements(); e.hasMoreElements(); ) {
	    Object p = e.nextElement();
	    if (p instanceof Group && !seen.contains(p)) {
		if (p instanceof GroupImpl) {
		    if (((GroupImpl)p).isMember(member, seen))
			return true;
		} else if (((Group)p).isMember(member)) {
		    return true;
		}
	    }
	}
	return false;
    }

    public Enumeration members() {
	return members.elements();
    }

    public boolean equals(Object another) {
	if (another instanceof Group)
	    return group.equals(((Group)another).getName());
	return false;
    }

    public int hashCode() {
	return group.hashCode();
    }

    public String getName() {
	return group;
    }

    public String toString() {
	return group;
    }
}
