/*
 * Stand-in for the JDK 1.1 interface java.security.acl.Acl, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A named access control list: a list of AclEntry, changed by its owners only.
 */
public interface Acl extends Owner {

    public void setName(Principal caller, String name)
	throws NotOwnerException;

    public String getName();

    /**
     * Returns false if the principal already has an entry of the same sign.
     */
    public boolean addEntry(Principal caller, AclEntry entry)
	throws NotOwnerException;

    public boolean removeEntry(Principal caller, AclEntry entry)
	throws NotOwnerException;

    public Enumeration entries();

    /**
     * True if the principal holds the permission, through its own entries
     * or those of the groups it is a member of.
     */
    public boolean checkPermission(Principal principal, Permission permission);

    /**
     * The entries, one a line.
     */
    public String toString();
}
