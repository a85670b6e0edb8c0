package sun.server.realm;

/**
 * No such user exists.
 * 
 * @see sun.server.realm
 * @see Realm#getUser
 * @see Realm#deleteUser
 */
public
class NoSuchUserException extends Exception {
    /**
     * The message is just the name of the missing user.
     */
    public NoSuchUserException(String username) {
            super(username);
    }
}
