/*
 * Stand-in for the JDK 1.1 class sun.security.acl.AclImpl, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package sun.security.acl;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An Acl held in memory. A principal's permissions are those of its own
 * entries, over those of the groups it is in; in each, a negative entry
 * takes away what a positive one of the same kind gives.
 */
public class AclImpl implements Acl {

    private Vector owners = new Vector(2, 2);
    private Vector entryList = new Vector(10, 10);
    private String aclName;

    public AclImpl(Principal owner, String name) {
	owners.addElement(owner);
	aclName = name;
    }

    public boolean isOwner(Principal owner) {
	for (Enumeration e = owners.elements(); e.hasMoreElements(); ) {
	    Principal p = (Principal)e.nextElement();
	    if (p.equals(owner))
		return true;
	    if (p instanceof Group && ((Group)p).isMember(owner))
		return true;
	}
	return false;
    }

    public void setName(Principal caller, String name)
	throws NotOwnerException
    {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	aclName = name;
    }

    public String getName() {
	return aclName;
    }

    public synchronized boolean addEntry(Principal caller, AclEntry entry)
	throws NotOwnerException
    {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	if (findEntry(entry.getPrincipal(), entry.isNegative()) != null)
	    return false;
	entryList.addElement(entry);
	return true;
    }

    public synchronized boolean removeEntry(Principal caller, AclEntry entry)
	throws NotOwnerException
    {
	if (!isOwner(caller))
	    throw new NotOwnerException();
	AclEntry old = findEntry(entry.getPrincipal(), entry.isNegative());
	if (old == null)
	    return false;
	entryList.removeElement(old);
	return true;
    }

    private AclEntry findEntry(Principal p, boolean negative) {
	for (Enumeration e = entryList.elements(); e.hasMoreElements(); ) {
	    AclEntry entry = (AclEntry)e.nextElement();
	    if (entry.isNegative() == negative && entry.getPrincipal().equals(p))
		return entry;
	}
	return null;
    }

    public Enumeration entries() {
	return ((Vector)entryList.clone()).elements();
    }

    public synchronized boolean checkPermission(Principal principal,
						Permission permission)
    {
	boolean userPos = false, userNeg = false;
	boolean groupPos = false, groupNeg = false;

	for (Enumeration e = entryList.elements(); e.hasMoreElements(); ) {
	    AclEntry entry = (AclEntry)e.nextElement();
	    Principal p = entry.getPrincipal();
	    boolean own = p.equals(principal) && !(p instanceof Group);

	    if (!own && !(p instanceof Group && ((Group)p).isMember(principal)))
		continue;
	    if (!holds(entry, permission))
		continue;
	    if (own) {
		if (entry.isNegative())
		    userNeg = true;
		else
		    userPos = true;
	    } else {
		if (entry.isNegative())
		    groupNeg = true;
		else
		    groupPos = true;
	    }
	}
	if (userPos || userNeg)
	    return userPos && !userNeg;
	return groupPos && !groupNeg;
    }

    private static boolean holds(AclEntry entry, Permission permission) {
	for (Enumeration e = entry.permissions(); e.hasMoreElements(); ) {
	    if (permission.equals(e.nextElement()))
		return true;
	}
	return false;
    }

    /**
     * The entries, one a line.
     */
    public String toString() {
	StringBuffer s = new StringBuffer();
	for (Enumeration e = entryList.elements(); e.hasMoreElements(); ) {
	    s.append(e.nextElement()).append("\n");
	}
	return s.toString();
    }
}
