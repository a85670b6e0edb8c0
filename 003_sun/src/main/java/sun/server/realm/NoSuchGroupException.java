package sun.server.realm;

/**
 * No such group exists.
 *
 * @see Realm#getGroup
 * @see Realm#deleteGroup
 */
public
class NoSuchGroupException extends Exception {
    /**
     * The message is just the name of the missing group.
     */
    public NoSuchGroupException(String groupname) {
            super(groupname);
    }
}
