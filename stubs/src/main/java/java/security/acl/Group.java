/*
 * Stand-in for the JDK 1.1 interface java.security.acl.Group, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A principal that stands for a set of principals (users or groups).
 */
public interface Group extends Principal {

    /**
     * Returns false if the principal was a member already.
     */
    public boolean addMember(Principal user);

    /**
     * Returns false if the principal was no member.
     */
    public boolean removeMember(Principal user);

    /**
     * True if the principal is a member, directly or through a member group.
     */
    public boolean isMember(Principal member);

    public Enumeration members();
}
