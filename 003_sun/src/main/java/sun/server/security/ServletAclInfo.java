/*
 * Grants or refuses servlet permissions by checking users against one ACL stored in a shared
 * password realm, and edits that ACL and the realm's users. The constructor fetches the realm and
 * its admin user once. A certificate is first turned into a user name through
 * CertificateManager.findCertificate, and that name is then checked against the ACL. ACL entries
 * arrive as strings, are parsed into AclEntry objects and are added or removed with the admin user
 * as the owner. The ACL is fetched from the realm again on every call, so changes made through the
 * realm are always seen.
 */
package sun.server.security;

import java.security.Certificate;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.security.acl.AclEntryImpl;
import sun.security.acl.PermissionImpl;
import sun.server.realm.BadAclException;
import sun.server.realm.BadRealmException;
import sun.server.realm.InUseException;
import sun.server.realm.NoSuchGroupException;
import sun.server.realm.NoSuchUserException;
import sun.server.realm.Realm;
import sun.server.realm.SharedPasswordRealm;
import sun.server.realm.User;

/**
 * Holds settings for Acl for certificate-based and password
 * protected servlets. Handles directly certificate-based access
 * control.
 *
 */
public class ServletAclInfo {

  // Static definitions
  public static final Permission P_LOAD          = new PermissionImpl ("LOAD");
  public static final Permission P_FILEREAD      =
    new PermissionImpl ("FILEREAD");
  public static final Permission P_FILEWRITE     =
    new PermissionImpl ("FILEWRITE");
  public static final Permission P_SOCKETCONNECT =
    new PermissionImpl ("SOCKETCONNECT");
  public static final Permission P_SOCKETLISTEN  =
    new PermissionImpl ("SOCKETLISTEN");
  public static final Permission P_EXEC          = new PermissionImpl ("EXEC");
  public static final Permission P_LINK          = new PermissionImpl ("LINK");
  public static final Permission P_PROPACCESS    =
    new PermissionImpl ("PROPACCESS");

  /**
   * Maps each name in PermName to its Permission object; parseAcl looks permission tokens up here,
   * so a permission name has to be a key of this table to be usable in an ACL string.
   */
  public static final Hashtable Perm             = new Hashtable();

  static {
    Perm.put ("LOAD", P_LOAD);
    Perm.put ("FILEREAD", P_FILEREAD);
    Perm.put ("FILEWRITE", P_FILEWRITE);
    Perm.put ("SOCKETCONNECT", P_SOCKETCONNECT);
    Perm.put ("SOCKETLISTEN", P_SOCKETLISTEN);
    Perm.put ("EXEC", P_EXEC);
    Perm.put ("LINK", P_LINK);
    Perm.put ("PROPACCESS", P_PROPACCESS);
  }

  /**
   * PermName and PermDescr run in parallel: index i of PermDescr describes the permission named at
   * index i of PermName, e.g. index 3 is SOCKETCONNECT with "Open remote socket".
   */
  public static final String []  PermName = {
    "LOAD", "FILEREAD", "FILEWRITE", "SOCKETCONNECT",
    "SOCKETLISTEN", "EXEC", "LINK", "PROPACCESS"
      } ;

  public static final String [] PermDescr = {
    "Load servlet", "Read files", "Write files",
    "Open remote socket", "Listen to socket", "Execute programs",
    "Link libraries", "Access system properties"
      };

  /**
   * These name the shared realm, the servlet ACL inside it, and the user recorded as owner
   * whenever an ACL entry is added or removed.
   */
  private static final String REALMNAME = "servletMgrRealm";
  private static final String ACLNAME = "servletAcl";
  private static final String OWNER = "admin";
  private static final String ACL_PROPERTY_GROUP = "acl";


  // Instance definitions

  private String fileName;
  /**
   * Holds only the ACL fetched most recently; every method that uses it reads it from the realm
   * again by ACLNAME first.
   */
  private Acl    servletAcl;
  private SharedPasswordRealm realm;
  private Principal owner;
  private boolean enable;
  private CertificateManager certman;

  /**
   * If the realm or owner lookup fails, the stack trace is printed and realm or owner stays null;
   * the try blocks in checkAccess, addAclEntry and deleteAclEntry then catch the exception that
   * follows.
   */
  public
    ServletAclInfo (boolean enable, CertificateManager certman)
  {
    this.enable = enable;
    this.certman = certman;
    try {
      realm = (SharedPasswordRealm) Realm.get (REALMNAME);
      owner = realm.getUser (OWNER);
    } catch (Exception e) {
      e.printStackTrace (System.err);
    }
  }

  /**
   * Switch access enable flag. False turns off access control.
   */
  void updateEnable (boolean en) {
    enable = en;
  }

  /**
   * Checks if access is allowed for certificate.
   * @return true if allowed
   */
  public boolean checkAccess (Certificate cert,
			      Permission p) {
    // When control is disabled, every permission is granted before the certificate is even looked
    // at.
    if (!enable)
      return true;
    if (cert == null) { // no certificate: check as the unsigned user
      return (checkAccess ("unsigned", p));
    }
    // The certificate is mapped to a user by comparing it with each stored certificate; a
    // certificate that no stored user has is refused outright and is not treated as unsigned.
    String user = certman.findCertificate (cert);
    if (user == null) {
      trace ("User null");
      return (false);
    }
    return(checkAccess (user, p));
  }

  /**
   * Checks if the named user has the permission.
   * @return true if allowed
   */
  public boolean checkAccess (String user, Permission perm) {
    if (!enable) {
      return (true);
    }
    // Any failure below, such as an unknown user or a missing ACL, leaves ret false, so an error
    // means access is denied.
    boolean ret = false;
    User p;
    trace ("Checking access of " + user + " for " +
		       perm.toString());
    try {
      p = realm.getUser (user);
      servletAcl = realm.getAcl (ACLNAME);
      ret = (servletAcl.checkPermission (p, perm));
    } catch (Exception e) {
      e.printStackTrace (System.err);
    }
    return (ret);
  }

  /**
   * Add new user
   */
  public void
    addUser (String u) throws InUseException, BadRealmException
  {
    // The user name is passed as both arguments of createUser; CertificateManager.addCertificate
    // calls this before it stores the certificate.
    realm.createUser (u, u);
  }

  /**
   * Remove user
   */
  public void
    removeUser (String u)
       throws NoSuchUserException, InUseException, BadRealmException
  {
    // CertificateManager.removeCertificate calls this before it drops the user's identity.
    realm.deleteUser (u);
  }

  // Parse an acl entry
  private AclEntry
    parseAcl (String aent) throws BadAclException
  {
    // [-]User.name=PERM,PERM,...  or  [-]Group.name=PERM,PERM,...
    AclEntry entry;
    String type, name, perm;
    boolean negative = false;
    try {
      // For "-Group.staff=LOAD,EXEC", i is 6 and j is 12, which gives type "-Group", name "staff"
      // and perm "LOAD,EXEC"; with no '.', no '=', or an '=' ahead of the '.', a substring call
      // throws and null is returned.
      int i = aent.indexOf ('.');
      type = aent.substring (0, i);
      int j = aent.indexOf ('=');
      name = aent.substring (i+1, j);
      perm = aent.substring (j+1, aent.length());
    } catch (StringIndexOutOfBoundsException e) {
      System.err.println ("Format error in acl");
      return null;
    }

    if (type.startsWith ("-")) {
      negative = true;
    }

    try {
      // The check at offset 1 skips a leading '-', so "-Group" and "Group" both match; the type is
      // matched only as a prefix, and any type other than Group or User is rejected.
      if (type.startsWith ("Group", 1) || type.startsWith ("Group")) {
	entry = new AclEntryImpl (realm.getGroup (name));
      } else if (type.startsWith ("User", 1) || type.startsWith ("User")) {
	entry = new AclEntryImpl (realm.getUser (name));
      } else {
	throw new BadAclException ("Bad format");
      }
    } catch (NoSuchUserException e) {
      throw new BadAclException ("No such user" + name);
    } catch (NoSuchGroupException e) {
      throw new BadAclException ("No such group" + name);
    } catch (BadRealmException e) {
      throw new BadAclException ("Internal error: bad realm");
    }

    // setNegativePermissions makes the entry deny its permissions instead of granting them.
    if (negative)
      entry.setNegativePermissions();
    try {
      // Tokens are split on commas only and are not trimmed, so each one must equal a key of Perm
      // exactly.
      StringTokenizer s = new StringTokenizer (perm, ",");
      while (s.hasMoreTokens()) {
	entry.addPermission ((Permission) Perm.get(s.nextToken()));
      }
    } catch (Exception e) {
      throw new BadAclException ("Bad format");
    }

    return (entry);
  }

  /**
   * Add acl entry to the servlet ACL
   */
  public void
    addAclEntry (String aent)
  {
    try {
      AclEntry entry = parseAcl (aent);
      servletAcl = realm.getAcl (ACLNAME);
      // owner, the realm's admin user, is passed as the caller; parse and ACL errors are printed,
      // not thrown to the caller.
      servletAcl.addEntry (owner, entry);
    } catch (Exception e) {
      e.printStackTrace (System.err);
    }
  }

  /**
   * Delete acl entry from the servlet ACL
   */
  public void
    deleteAclEntry (String aent)
  {
    try {
      // Takes the same string format as addAclEntry.
      AclEntry entry = parseAcl (aent);
      servletAcl = realm.getAcl (ACLNAME);
      servletAcl.removeEntry (owner, entry);
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * List existing servlet Acl
   * @return Enumeration of Strings describing Acl
   */
  public
  Enumeration listAcls()
  {
    try {
      servletAcl = realm.getAcl (ACLNAME);
      String aclstr = servletAcl.toString();
      // Each line of the ACL's text form becomes one element; on any failure the method returns
      // null, not an empty enumeration.
      StringTokenizer tok = new StringTokenizer (aclstr,"\n");
      Vector v = new Vector();
      while (tok.hasMoreTokens ()) {
	String acr = tok.nextToken ();
	v.addElement (acr);
      }
      return (v.elements());
    } catch (Exception e) {
      e.printStackTrace (System.err);
      return (null);
    }
  }

  /**
   * Return array with Permission descriptions
   */
  public static String []
    getPermissionDescriptions()
  {
    // Returns a copy, so a caller that changes the result leaves PermDescr as it was.
    String [] descr = new String [PermDescr.length];
    System.arraycopy (PermDescr, 0, descr, 0, PermDescr.length);
    return (descr);
  }

  /**
   * Return array with Permission names
   */
  public static String [] getPermissionNames()
  {
    String [] names = new String [PermName.length];
    System.arraycopy (PermName, 0, names, 0, PermName.length);
    return (names);
  }

  private void trace (String s)
  {
  }
}
