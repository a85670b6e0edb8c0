/*
 * Stand-in for the JDK 1.1 class java.security.acl.NotOwnerException, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package java.security.acl;

/**
 * Thrown when a principal who is not an owner tries to change an Acl.
 */
public class NotOwnerException extends Exception {

    public NotOwnerException() {
    }
}
