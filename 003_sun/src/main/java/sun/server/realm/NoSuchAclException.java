package sun.server.realm;

/**
 * No such ACL exists.
 *
 * @see Realm#getAcl
 * @see Realm#deleteAcl
 */
public
class NoSuchAclException extends Exception {
    /**
     * The message is just the name of the missing ACL.
     */
    public NoSuchAclException(String aclname) {
            super(aclname);
    }
}
