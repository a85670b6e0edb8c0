/*
 * Stand-in for the JDK 1.1 class sun.security.acl.PrincipalImpl, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package sun.security.acl;

import java.security.Principal;

/**
 * A principal known by its name: two principals with the same name are equal.
 */
public class PrincipalImpl implements Principal {

    private String user;

    public PrincipalImpl(String user) {
	this.user = user;
    }

    public boolean equals(Object another) {
	if (another instanceof Principal)
	    return user.equals(((Principal)another).getName());
	return false;
    }

    public int hashCode() {
	return user.hashCode();
    }

    public String getName() {
	return user;
    }

    public String toString() {
	return user;
    }
}
