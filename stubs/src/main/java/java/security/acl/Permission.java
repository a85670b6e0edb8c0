/*
 * Stand-in for the JDK 1.1 interface java.security.acl.Permission, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package java.security.acl;

/**
 * A permission, such as an HTTP method name. Permissions are compared with equals.
 */
public interface Permission {

    public boolean equals(Object another);

    public String toString();
}
