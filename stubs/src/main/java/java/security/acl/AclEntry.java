/*
 * Stand-in for the JDK 1.1 interface java.security.acl.AclEntry, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * The permissions granted (or, if negative, denied) to one principal.
 */
public interface AclEntry {

    public Principal getPrincipal();

    public void setNegativePermissions();

    public boolean isNegative();

    /**
     * Returns false if the permission was already there.
     */
    public boolean addPermission(Permission permission);

    public Enumeration permissions();

    public String toString();
}
