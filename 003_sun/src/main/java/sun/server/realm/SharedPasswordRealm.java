package sun.server.realm;

import java.io.File;
import java.security.Principal;
import java.util.Enumeration;

/**
 * Implements a realm for a set of users combined with a keyfile.
 */
public final class
SharedPasswordRealm extends Realm {
    /** @param dir the existing realm's directory */
    SharedPasswordRealm(File dir)
    throws NoSuchRealmException, BadRealmException {
            // The superclass constructor sets realmDir before the directory is checked.
            super (dir);
            // A missing directory is NoSuchRealmException, while a bad keyfile becomes
            // BadRealmException. Realm.get treats the two differently.
            if (!dir.isDirectory()) {
                    throw new NoSuchRealmException(dir + " is not a directory");
            }
            passwords = new FilePassword(dir.getPath() + File.separatorChar + passwordFileName);
    }
    /** This method makes a new realm, possibly reusing a pre-existing directory.
     * Caller needs to tell user if he might be overwriting a pre-existing realm.
     */
    public static SharedPasswordRealm build(File dir)
    throws BadRealmException {
            // An existing directory is reused. If it cannot be made, the constructor throws, and
            // that becomes BadRealmException.
            dir.mkdir();
            try {
                    SharedPasswordRealm realm = new SharedPasswordRealm(dir);
                    realm.setDefaultPolicies();
                    return realm;
            } catch (NoSuchRealmException e) {
                    throw new BadRealmException("can't make realm");
            }
    }
    /** There's only one scheme.*/
    public    String[] getAuthSchemes() {
            String[] schemes = new String[1];
            schemes[0] = "sharedPassword";
            return schemes;
    }
    public boolean isAuthSupported(String auth_scheme) {
            return auth_scheme.equals("sharedPassword");
    }
    public    Enumeration getUserNames() {
            return passwords.users();
    }
    public    User getUser(String name) throws NoSuchUserException {
            // A user exists exactly when it has a password entry. Each call returns a new user
            // object.
            if (passwords.getPasswd(name) != null) 
            {
                    return new SharedPasswordUser(this, passwords, name);
            }
            else
            {
                    throw new NoSuchUserException(name);
            }
    }
    /**
     * @exception InUse If some user exists under this name.
     */
    public    void createUser(String name, String passwd)
    throws InUseException, BadRealmException {
            // The check and the insert share the passwords lock, so two creates of one name cannot
            // both succeed. setPasswd takes the same lock again.
            synchronized (passwords) {
                    try { 
                            getUser(name); 
                            throw new InUseException("There is already a user "+"named <"+name+">");
                    } catch (NoSuchUserException e) {
                            passwords.setPasswd(name, passwd);
                    }
            }
    }
    public    void changePassword(String user, String newpasswd)
    throws NoSuchUserException, BadRealmException {
            // An unknown user throws NoSuchUserException here, so this method never adds a user.
            getUser(user);      // just to verify
            passwords.setPasswd(user, newpasswd);
    }
    /**
     * Removes the user's password entry; fails if the user is still in a group or an ACL.
     */
    public void
    deleteUser(String user)
    throws NoSuchUserException, BadRealmException, InUseException {
            // remove from passwords
            synchronized (passwords) {
                    try {
                            User u = getUser(user);
                            // The entry is removed only if no group or ACL still refers to the
                            // user. An unknown user is ignored without error.
                            verifyNotInPolicies(u);
                            passwords.setPasswd(user, null);
                    } catch (NoSuchUserException ignore2) {
                    }
            }
    }
    public Principal getDefaultAclOwner() throws BadRealmException {
            try {
                    // The realm must contain a user literally named "admin". Without one, loading
                    // any ACL fails.
                    return getUser("admin");        // default ACL owner
            } catch (NoSuchUserException ee) {
                    String msg = "Can't find 'admin' user in realm "+getName();
                    logError(msg);
                    throw new BadRealmException(msg);
            }
    }
    /** Not yet implemented; only logs an error. **/
    public void delete() {
            logError("Realm delete NYI");
    }
    /*---------- State ----------*/
    private FilePassword passwords;
    private static String passwordFileName = "keyfile";
}
