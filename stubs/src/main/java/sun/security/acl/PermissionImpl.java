/*
 * Stand-in for the JDK 1.1 class sun.security.acl.PermissionImpl, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package sun.security.acl;

import java.security.acl.Permission;

/**
 * A permission known by its name, such as "GET".
 */
public class PermissionImpl implements Permission {

    private String permission;

    public PermissionImpl(String permission) {
	this.permission = permission;
    }

    public boolean equals(Object another) {
	if (another instanceof Permission)
	    return permission.equals(another.toString());
	return false;
    }

    public int hashCode() {
	return permission.hashCode();
    }

    public String toString() {
	return permission;
    }
}
