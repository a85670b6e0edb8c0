package sun.server.realm;

/**
 * No such realm exists.
 * 
 * @see sun.server.realm
 * @see Realm#get
 */
public
class NoSuchRealmException extends Exception {
    /**
     * The message is just the name of the missing realm.
     */
    public NoSuchRealmException(String realmname) {
            super(realmname);
    }
}
