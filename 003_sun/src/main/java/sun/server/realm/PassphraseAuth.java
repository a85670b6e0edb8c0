/*
 * Declares one check of a pass phrase, answered true or false.
 */
package sun.server.realm;

// Authentication interface
public interface PassphraseAuth {
    /**
     * Implementations may throw NoSuchUserException when their user is not found.
     */
    public boolean authenticate (String passwd)
    throws NoSuchUserException;
}
