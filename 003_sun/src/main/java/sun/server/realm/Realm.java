package sun.server.realm;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.util.Enumeration;

import sun.server.log.Log;
import sun.server.log.TraceLog;
import sun.server.misc.Cache;

/**
 *
 * <h3>Object Model</h3>
 *
 * Realm is an abstract class which has several concrete implementations,
 * specifically UNIXRealm and SharedPasswordRealm.
 * Realm.get(name) returns the appropriate Realm
 * object, throwing NoSuchRealmException when no such name is encountered.
 * Realm.list() returns an array of names of all registered realms.
 * For further operations, see the subclasses.
 *
 * <h3>Authentication</h3>
 *
 * Realm provides several "methods" of user authentication; names for these
 * are provided by getAuthSchemes, and Realms may or may not perform certain
 * authentication schemes based on this list.
 *
 * <h3>ACLs</h3>
 *
 * This class also manages ACL (Access Control List) objects.  They provide authorization
 * for client requests.
 *
 * @see sun.server.realm.User
 */
public abstract class Realm {
    /**
     * Get the list of authentication schemes supported by this realm.
     * Possible values include:
     * <br><code>"UNIX"</code>, as in getPasswd(3)
     * <br><code>"X509RSA"</code> and/or <code>"X509DSS"</code>
     * <br><code>"sharedPassword"</code>, for file-based realms.
     * The full list of possible values is available in Realm.authXXX properties.
     *
     * @return an array of Strings for the supported flavors.
     */
    public abstract String[] getAuthSchemes();
    /**
     * Does this realm support this flavor of password?
     *
     * @return true if this realm supports this sort of authentication
     * @see Realm#getAuthSchemes
     */
    public abstract boolean isAuthSupported(String auth_scheme);
    /**
     * The scheme names that getAuthSchemes may return. SharedPasswordRealm reports only
     * "sharedPassword".
     */
    public static final String
    authSharedPassword = "sharedPassword",
            authX509RSA = "X509RSA",
            authX509DSS = "X509DSS",
            authUNIX = "UNIX";
    /* === ACL methods === */
    /**
     * Returns the realm's initial administrative ACL.
     */
    public Acl getAcl() throws BadRealmException {
            try {
                    // setDefaultPolicies creates this ACL, so any failure to load it means the
                    // realm is unusable.
                    return getAcl(adminAclName);
            } catch (Exception e) {
                    String msg = "Cannot find administrative ACL for realm "+this;
            logError(e, msg);
            throw new BadRealmException(msg);
            }
    }
    /** acl cache **/
    private Cache aclCache = new Cache(19);
    /**
     * Lists the ACLs in this realm.
     */
    public Enumeration getAclNames() throws BadRealmException {
            try {
                    return FileAcl.list(realmDir);
            } catch (IOException e) {
                    String msg = "Cannot list ACLs in "+realmDir+" realm";
            logError(e, msg);
            throw new BadRealmException(msg);
            }
    }
    /**
     * Returns the named ACL, loading it if it is not cached.
     */
    public Acl getAcl(String name) throws NoSuchAclException, BadRealmException {
            try {
                    Acl ret;
                    // The lookup and the load share one lock, so concurrent callers load an ACL
                    // once and all get the same cached instance.
                    synchronized (aclCache) {
                            if ((ret = (Acl)aclCache.get(name)) == null) {
                                    // BadRealmException from getDefaultAclOwner is not caught here
                                    // and reaches the caller unchanged.
                                    ret = FileAcl.load(name, this, getDefaultAclOwner());
                                    aclCache.put(name, ret);
                            }
                    }
                    return ret;
            } catch (IOException e) {
                    // Load failures are reported as a missing ACL, whatever the IO cause.
                    logError(e,"Cannot get ACL "+name+": "+e.getMessage());
            throw new NoSuchAclException(name);
            }
    }
    /**
     * Creates a new ACL and caches it.
     *
     * @param name the ACL name
     * @param owner the owner of the new ACL
     */
    public Acl makeAcl(String name, Principal owner)
    throws BadRealmException {
            try {
                    FileAcl acl;
                    synchronized (aclCache) {
                            // The ACL is built and cached under the same lock that getAcl uses, so
                            // getAcl returns the new instance once it exists.
                            acl = FileAcl.build(name, this, owner);
                            aclCache.put(name, acl);
                    }
                    return acl;
            } catch (IOException e) {
                    String msg = "Cannot create ACL "+name+": "+e.getMessage();
            logError(e, msg);
            throw new BadRealmException(msg);
            }
    }
    /**
     * Deletes the named ACL, acting as the default ACL owner.
     */
    public void deleteAcl(String name) throws NoSuchAclException, BadRealmException {
            try {
                    synchronized (aclCache) {
                            // getAcl takes aclCache again. Java monitors are reentrant, so this
                            // does not deadlock.
                            Acl acl = getAcl(name);
                            if (!(acl instanceof FileAcl)) throw new BadAclException("unrecognized ACL type");
                            // this calls an internal method of FileAcl:
                            ((FileAcl)acl).delete(getDefaultAclOwner());
                            // The cache entry is dropped only after delete succeeds. On
                            // IOException the cached ACL stays.
                            aclCache.remove(name);
                    }
            } catch (IOException e) {
                    String msg = "Cannot delete ACL "+name+": "+e.getMessage();
            logError(e, msg);
            throw new BadRealmException(msg);
            }
    }
    /* === User methods === */
    /**
     * List the names of all known users to a realm.
     * @return an enumeration of user names (Strings).
     */
    public abstract Enumeration getUserNames()
    throws BadRealmException;
    /**
     * Get a known user object for a realm.
     * @return the corresponding user object
     */
    public abstract User getUser(String name)
    throws NoSuchUserException, BadRealmException;
    /**
     * Delete a user from a realm.
     * 
     * @param name user to be deleted from realm.
     * @exception NoSuchUser realm has no user by this name
     * @exception BadRealm realm is bad
     * @exception InUse somebody still in an ACL or Group
     */
    public abstract void deleteUser(String name)
    throws NoSuchUserException, BadRealmException, InUseException;
    /**
     * Specify default principal for making file or other objects.
     */
    public abstract Principal getDefaultAclOwner() throws BadRealmException ;
    /**
     * Generate an exception if the user is in any ACL or group. The realm must
     * implement getGroupNames and getAclNames to use this method.
     *
     * @exception InUse the user or group is in use in a conflicting way.
     */
    protected void verifyNotInPolicies(Principal principal)
    throws BadRealmException, InUseException {
            // check group membership
            for (Enumeration e1 = getGroupNames(); e1.hasMoreElements(); ) {
                    // Groups are checked before ACLs, and the first conflict found is reported.
                    // Every group and ACL is loaded, so the cost grows with their number.
                    String gname = (String)e1.nextElement();
                    try {
                            Group g1 = getGroup(gname);
                            if (g1.isMember(principal)) {
                                    throw new InUseException("Principal "+
                                            "\""+principal+"\""+
                                            " is in group "+"\""+g1+"\"");
                            }
                    } catch (InUseException e2) {
                            // Rethrown unchanged so the generic catch below does not wrap it.
                            throw e2;
                    } catch (BadRealmException e2) {
                            throw e2;
                    } catch (Exception e2) {
                            // Any other failure, such as a listed group that cannot be loaded,
                            // becomes BadRealmException.
                            String msg = "group membership test failed:  realm = "+this+", group = "+gname+", principal = "+principal;
                    logError(e2, msg);
                    throw new BadRealmException(msg);
                    }
            }
            // check ACL ownership and grants
            for (Enumeration e1 = getAclNames(); e1.hasMoreElements(); ) {
                    String aclname = (String)e1.nextElement();
                    Acl acl;
                    try {
                            acl = getAcl(aclname);
                    } catch (NoSuchAclException e2) {
                            String msg = "Cannot find ACL "+aclname+" in realm = "+this;
                    logError(e2, msg);
                    throw new BadRealmException(msg);
                    }
                    // Owning an ACL blocks deletion just as being named in an entry does.
                    if (acl.isOwner(principal))
                            throw new InUseException("Principal "+
                            "\""+principal+"\""+
                            " owns ACL "+"\""+aclname+"\"");
                    for (Enumeration e2 = acl.entries(); e2.hasMoreElements(); ) {
                            AclEntry ent = (AclEntry)e2.nextElement();
                            // Negative (deny) entries count too. Any entry naming the principal
                            // blocks deletion.
                            if (ent.getPrincipal().equals(principal))
                                    throw new InUseException("Principal "+
                                    "\""+principal+"\""+
                                    " is granted a permission in ACL "+"\""+aclname+"\"");
                    }
            }
    }
    /* === Group methods === */
    /**
     * List the names of all known groups to a realm.
     * @return an enumeration of the group's names (Strings).
     */
    public Enumeration getGroupNames() throws BadRealmException {
            return FileGroup.list(this);
    }
    private Cache groupCache = new Cache(19);
        
    /**
     * Get a group object for a realm.  Group names and user names belong to the same namespace;
     * see also <a href="#makeGroup"><code>makeGroup</code></a>.
     * @return the corresponding group object
     *
     * @exception NoSuchGroup realm has no group by this name
     */
    public Group getGroup(String name)
    throws BadRealmException, NoSuchGroupException {
            // One instance per name is shared through the cache. If the FileGroup constructor
            // throws, nothing is cached.
            synchronized(groupCache) 
            {
                    Group fg = (Group)groupCache.get(name);
                    if(fg == null)
                    {
                            fg = new FileGroup(name, this);
                            groupCache.put(name, fg);
                    }
                    return(fg);
            }

    }
    /**
     * Create a group.
     * @return the new empty group object
     *
     * @exception InUse realm has some entity by this name
     */
    public Group makeGroup(String name)
    throws BadRealmException, InUseException {
            // The user check and group creation share the groupCache lock. Groups and users share
            // one namespace, so an existing user name blocks the group.
            synchronized (groupCache) {
                    try { 
                            getUser(name); 
                            // This InUseException is not caught by the NoSuchUserException
                            // handler, so it reaches the caller.
                            throw new InUseException("Cannot create group "+
                            "named "+"\""+name+"\""+
                            " because there is a user with that name");
                    } catch (NoSuchUserException ignore) { }
                    FileGroup fg = FileGroup.make(name, this);
                    groupCache.put(name, fg);
                    return fg;
            }
    }
    /**
     * Delete a group.
     * @param name group to be deleted from realm.
     * @exception InUse the group is referenced in a group or an ACL
     */
    public boolean deleteGroup(String name)
    throws BadRealmException, NoSuchGroupException, InUseException {
            // The policy check runs before the lock is taken. A group that is a member of another
            // group or named in an ACL is not deleted.
            Group group = getGroup(name);
            verifyNotInPolicies(group);
            if (!(group instanceof FileGroup))
                    throw new BadRealmException("Internal problem: Cannot process groups of type "+group.getClass().getName());
            try {
                    synchronized (groupCache) {
                            ((FileGroup)group).delete();
                            // The cache entry is removed only after the group file is deleted.
                            groupCache.remove(name);
                            return true;
                    }
            } catch (IOException e) {
                    String msg = "Cannot delete group "+name+": "+e.getMessage();
            logError(e, msg);
            throw new BadRealmException(msg);
            }
    }
    /*--------- Static Methods for Realms ---------*/
    private static String realmParentDir;
    static {
            String s = System.getProperty("java.server.realm.home");
            if (s == null) {
                    // The default is a relative path, "admin/realms", resolved against the working
                    // directory.
                    realmParentDir = "admin"+File.separatorChar+"realms";
            } else {
                    realmParentDir = s; 
            }
    }
    /** Cache of realms already loaded from disk.  **/
    private static Cache loadedRealms = new Cache(3);
    /** Return the realm with the indicated name, loading it if necessary. **/
    public static Realm get(String name)
    throws NoSuchRealmException, BadRealmException {
            Realm realm;
            // Only realms registered through setName are found here. UNIX realms come from
            // UNIXRealm.get and are not stored by this method.
            if ((realm = (Realm)loadedRealms.get(name)) != null) {
                    return realm;
            }
            // don't see it in loadedRealms, so load it and add it to the table
            Exception ex1 = null;
            try { 
                    File realmDir = new File(realmParentDir + File.separatorChar + name);
                    // The name "UNIX", in any case, always goes to UNIXRealm, whatever directory
                    // exists.
                    if (name.equalsIgnoreCase("UNIX")) {
                            return sun.server.realm.UNIXRealm.get(realmDir);
                    } else { 
                            realm = new SharedPasswordRealm(realmDir);
                            // setName throws IllegalArgumentException if another realm already
                            // registered this name first.
                            realm.setName(name);
                    }
            } catch (BadRealmException e) { 
                    ex1 = e; 
                    realm = null;
            } catch (NoSuchRealmException e) {}
            if (realm == null) {
                    if (ex1 != null)
                            throw (BadRealmException)ex1;
                    else
                            throw new NoSuchRealmException(name);
            } else {
                    return realm;
            }
    }
    /** Return a description of pre-existing realms, either by enumeration or by array.  **/
    public static String[] list() {
            String[] fromfile = (new File(realmParentDir)).list();
            if (fromfile == null) /* no such directory: no realms */
                    fromfile = new String[0];
            // With no UNIX realm present, an entry named "UNIX" is dropped from the listing.
            if (UNIXRealm.present() || fromfile.length == 0) {
                    return fromfile;
            } else {
                    String[] ret = new String[fromfile.length-1];
                    int retn = 0;
                    for (int i = 0; i < fromfile.length; i++) {
                            if (!fromfile[i].equalsIgnoreCase("UNIX"))
                                    if (retn == ret.length) return fromfile;
                                    else ret[retn++] = fromfile[i];
                    }
                    return ret;
            }
    }
    /** Return the (short) external name of the realm.
     */
    public final String getName() { return myName; }
    /** Register name of the realm (if not already assigned).
     */
    protected final void setName(String name) {
            // The first name assigned wins, and later calls are ignored. Until then getName and
            // toString return null.
            if (myName != null)  return;
            synchronized (loadedRealms) {
                    // Realm names are unique among loaded realms.
                    if (loadedRealms.get(name) != null)
                            throw new IllegalArgumentException("Realm name already used: " + " " + name);
                    myName = name;
                    loadedRealms.put(myName, this);
            }
    }
    /** Return the name of the realm as a string */
    public String toString() { return myName; }
    /** Realm constructor for subs that supply file-based realms. **/
    protected Realm(File dir) {
            realmDir = dir;
    }
    /** Creates the administrative group and the administrative ACL owned by it.
     */
    protected void setDefaultPolicies() throws BadRealmException {
            try {
                    // The admin group is made first because it becomes the owner of the admin ACL.
                    // A user named "adminGroup" makes this fail.
                    makeAcl(adminAclName, makeGroup(adminGroupName));
            } catch (InUseException e) {
                    throw new BadRealmException(e.toString());
            }
    }
    private String myName;
    private File realmDir;
    public File getRealmDir() { return realmDir; }
    private static final String adminGroupName = "adminGroup";
    private static final String adminAclName = "adminAcl";
    /** Writes the message and the exception to the error log. */
    public static void logError(Exception e, String s) 
    { 
            TraceLog log = Log.getErrorLog();
            // The lock keeps the message and its stack trace together in the log.
            synchronized (log) {
                    log.write(2, "*** Realm Exception:  " + s);
                    log.write(2, e);
            }
    }
    public static void logError(String msg) 
    {
            TraceLog log = Log.getErrorLog();
            log.write(2, "*** Realm Error:  " + msg);
    }
}
