/*
 * Stand-in for the JDK 1.1 class sun.security.acl.WorldGroupImpl, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package sun.security.acl;

import java.security.Principal;

/**
 * The group everybody is a member of.
 */
public class WorldGroupImpl extends GroupImpl {

    public WorldGroupImpl(String name) {
	super(name);
    }

    public boolean isMember(Principal member) {
	return true;
    }
}
