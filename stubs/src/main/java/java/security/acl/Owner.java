/*
 * Stand-in for the JDK 1.1 interface java.security.acl.Owner, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package java.security.acl;

import java.security.Principal;

/**
 * An object with owners, who alone may change it.
 */
public interface Owner {

    /**
     * True if the principal is an owner, or a member of a group that is one.
     */
    public boolean isOwner(Principal owner);
}
