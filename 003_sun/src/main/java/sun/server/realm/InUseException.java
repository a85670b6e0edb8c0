package sun.server.realm;

/**
 * An object was still being used in a conflicting way, and could not be changed.
 *
 * @see Realm#deleteUser
 * @see Realm#deleteGroup
 * @see SharedPasswordRealm#createUser
 * @see Realm#makeGroup
 */

public
class InUseException extends Exception {
    /**
     * Carries only the message describing the conflict.
     */
    public InUseException(String complaint) {
            super(complaint);
    }
}
