package sun.server.realm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.security.acl.AclEntryImpl;
import sun.security.acl.AclImpl;
import sun.security.acl.PermissionImpl;
import sun.server.misc.REException;
import sun.server.misc.RegexpPool;

/**
 * ACL stored as "<realmDir>/<name>.acl". Host entries are also kept in separate deny and allow
 * lists for pattern matching.
 */
final class FileAcl extends AclImpl {
    private File aclFile;
    private Realm realm;
    private Vector allowedHosts;
    private Vector deniedHosts;

    private static String extension = ".acl";
    
    private static File getFile(String name, File dir) {
	StringBuffer buf = new StringBuffer();

	buf.append(dir.getPath());
	buf.append(File.separatorChar);
	buf.append(name);
	// For example, name "web" in directory "r" gives "r/web.acl" with the platform separator.
	buf.append(extension);

	File f = new File(buf.toString());
	return f;
    }
    
    private FileAcl(Principal owner, String name) {
	super(owner, name);

	allowedHosts = new Vector();
	deniedHosts = new Vector();
    }

    private FileAcl(Principal owner, String name, File f) {
	super(owner, name);

	aclFile = f;

	allowedHosts = new Vector();
	deniedHosts = new Vector();
    }

    /**
     * Loads an ACL from a file in the given realm.
     * The name is same as the file which defines this ACL.
     * The owner is the principal used to add the loaded entries.
     */
    static FileAcl load(String name, Realm realm, Principal owner) 
	    throws IOException, BadRealmException {
	
	File f = getFile(name, realm.getRealmDir());
	DataInputStream in = new DataInputStream(new FileInputStream(f));
	FileAcl acl = new FileAcl(owner, name, f);
	acl.realm = realm;

	// Load the file into a Properties object so we can easily parse it
	Properties properties = new Properties();
	// Properties keeps one value per key, so a repeated key overrides earlier lines.
	properties.load(in);
	
	// The entries in the properties object contain the permissions for
	// each user (or group or host).  This code constructs an
	// AclEntry for each line (user or group or host) and calls addPermission
	// on the entry for each pattern.
	Enumeration e = properties.propertyNames();
	while (e.hasMoreElements()) {
	    Permission p = null;
	    
	    String key = (String)e.nextElement();
	    String value = (String)properties.get(key);
	    AclEntry entry = null;
	    
	    value = value.trim(); // Get rid of spaces around value
	    // Now key looks like User.u1, Group.g1, -Group.g1 or Host.192.1.1
	    // and value looks like doPath,doGet,deletePath,listPath
	    
	    int index = key.indexOf('.');
	    // The key splits at its first dot, so "Host.192.1.1" gives type "Host" and name "192.1.1".
	    if (index == -1 || value == null) {
		throw new BadAclException("illegal ACL syntax:  " + key +
					  "=" + value);
	    }
	    String type = key.substring(0, index);
	    String principalName = key.substring(index + 1);
	    
	    try {
		// Any lookup failure is logged and rethrown, so a single bad line fails the whole load.
		entry = getAclEntry(type, principalName, realm);
	    } catch (Exception ex) {
		String msg = "bad entry in ACL:  " + type + "." + principalName;
		Realm.logError(ex, msg);
		throw new BadAclException(msg);
	    }
	    
	    // Read as many permission from the current ACL entry as possible.
	    StringTokenizer t = new StringTokenizer(value, ",");
	    while (t.hasMoreTokens()) {
		value = t.nextToken();
		p = new PermissionImpl(value);
		entry.addPermission(p);
	    }

	    try {
		// This goes through the override below, so each loaded entry rewrites the file and host
		// entries are indexed for checkHost.
		acl.addEntry(owner, entry);
	    } catch (NotOwnerException ex) {
		Realm.logError(ex, "not owner; internal error");
		throw new BadAclException("not owner; internal error");
	    }
	}
	return acl;
    }

    private static AclEntry getAclEntry(String type, String principalName, Realm realm) 
	throws BadRealmException, NoSuchUserException, NoSuchGroupException {

	AclEntry aclEntry = null;
	boolean negHostGroup = false;
	
	// Get the AclEntry which corresponds to the string (type, principalName)
	if (type.startsWith("-")) {
	    negHostGroup = true;
	}
	if (type.startsWith("Group", 1) || type.startsWith("Group")) {
	    aclEntry = new AclEntryImpl(realm.getGroup(principalName));
	    
	} else if (type.startsWith("User", 1) || type.startsWith("User")) {
	    aclEntry = new AclEntryImpl(realm.getUser(principalName));
	    
	} else if (type.startsWith("Host", 1) || type.startsWith("Host")) {
	    aclEntry = new HostAclEntryImpl(new HostImpl(principalName));
	    
	} else {
	    throw new BadAclException("Invalid ACL syntax: " + 
				  type + "." + principalName);
	}
	if (negHostGroup) {
	    aclEntry.setNegativePermissions();
	}
	return aclEntry;
    }

    /**
     * This routine creates a new ACL for this realm.
     * The ACL will be created with no entries.
     * Adding entries is done at a higher level and this FileAcl
     * is thereby modified.
     * The owner is the principal who owns the new ACL.
     */
    static FileAcl build(String name, Realm realm, Principal owner) 
	    throws IOException {
	
	File file = getFile(name, realm.getRealmDir());
	// Refuses to overwrite an existing ACL.
	if (file.exists()) {
	    throw new IOException("ACL \"" + name + "\" already exists");
	}
	// Simply create an empty file
	new FileOutputStream(file);
	FileAcl acl = new FileAcl(owner, name, file);
	acl.realm = realm;
	acl.sync();
	return acl;
    }

    /**
     * Returns an Enumeration object that enumerates all the ACL names
     * currently defined in the specified realm directory.
     */
    static Enumeration list(File realmDir) throws IOException {
	// A null directory gives null, not an empty enumeration.
	if (realmDir == null) {
	    return null;
	}
	
	Vector v = new Vector(10,10);
	String filename[] = realmDir.list();
	for (int i = 0; i < filename.length; i++) {
	    if (filename[i].endsWith(extension)) {
		// Strips the extension, so "web.acl" gives "web".
		v.addElement(filename[i].substring(0, 
						   filename[i].indexOf(extension)));
	    }
	}
	return v.elements();
    }

    /**
     * Removes entries through the override, which rewrites the file and updates the host lists
     * each time. Entries the caller does not own are skipped, but the file is deleted anyway.
     */
    synchronized void delete(Principal caller) throws IOException {
	Enumeration e = entries();
	
	while (e.hasMoreElements()) {
	    AclEntry entry = (AclEntry)e.nextElement();
	    try {
		removeEntry(caller, entry);
	    } catch (NotOwnerException ex) {}
	}
	if (aclFile.exists()) {
	    aclFile.delete();
	}
    }
    
    //
    // Synchronize ACL state to disk, one entry per line,
    // via a temporary file that is then renamed.
    //
    private synchronized void sync() throws IOException {
	// The temporary name, such as "web.acltmp", does not end in ".acl", so list() never reports
	// it.
	String tmp = aclFile.toString() + "tmp";

	FileOutputStream out = new FileOutputStream(tmp);
	PrintStream log = new PrintStream(out);
	
	Enumeration e = entries();
	while (e.hasMoreElements()) {
	    AclEntry entry = (AclEntry) e.nextElement();
	    // The whole entry list is rewritten, so the file holds every entry currently in memory.
	    log.println(entry.toString());
	}
	log.close();

	if (log.checkError() || !new File(tmp).renameTo(aclFile) && !(aclFile.delete() && new File(tmp).renameTo(aclFile)))
	    throw new IOException("Cannot replace " + aclFile);
    }

    
    // Match the host against the patterns in the enumeration.
    // On the first match, return the acl entry.
    private AclEntry matchHost(String host, Enumeration e) {
	try {
	    while (e.hasMoreElements()) {
		// A new pool per entry tests one pattern at a time in list order, so the first matching
		// entry wins.
		RegexpPool rePool = new RegexpPool();
		AclEntry entry = (AclEntry) e.nextElement();
		String pattern = entry.getPrincipal().getName();
		
		// Both the pattern and the host must be converted to lowercase.
		rePool.add(pattern.toLowerCase(), pattern);
		if (rePool.match(host.toLowerCase()) != null) {
		    return entry;
		}
	    }
	} catch (REException ree) {
	    // An invalid pattern ends the scan and counts as no match.
	    Realm.logError(ree, "hostname in the acl is invalid!");
	}
	return null;
    }

    // determine if the permission is present in the entry.
    // negativeEntriesApply is a boolean which indicates that a matching
    // permission denies access and a missing one grants it.
    private boolean matchPermission(Permission p, AclEntry entry) {
	Enumeration e = entry.permissions();
	boolean negativeEntriesApply = entry.isNegative();

	while (e.hasMoreElements()) {
	    Permission p2 = (Permission) e.nextElement();

	    // if permission is present
	    if (p.equals(p2)) {
		// In a negative entry, a listed permission denies access and an unlisted one grants it.
		if (negativeEntriesApply) {
		    return false;
		}
		return true;
	    }
	}
	return negativeEntriesApply;
    }
    
    // This method checks if a principal, which is a host has the
    // permission.
    private boolean checkHost(Host h, Permission p) {
	Enumeration e = null;
	AclEntry entry = null;

	// check if host is denied to access
	e = deniedHosts.elements();
	// Deny entries are checked first: a match denies the permissions it lists. An unlisted
	// permission is left to the allow list.
	if ((entry = matchHost(h.getName(), e)) != null) {

	    // try out each permission on the host.
	    if (!matchPermission(p, entry))
		return false;
	}

	// check if the host is allowed to access
	if (allowedHosts.size() == 0) {
	    return true;
	}
	e = allowedHosts.elements();
	if ((entry = matchHost(h.getName(), e)) != null) {
	    return matchPermission(p, entry);
	}

	// falling through to here is when a host is not denied or is
	// not allowed access.
	return false;
    }
	
    // add the host entry in the internal vector.
    private void addHostEntry(AclEntry entry) {
	// Only host entries are indexed. Other entries are checked through AclImpl alone.
	if (entry instanceof HostAclEntryImpl) {
	    if (entry.isNegative()) {
		deniedHosts.addElement(entry);
	    } else {
		allowedHosts.addElement(entry);
	    }
	}
    }

    // remove the host entry from the internal vector.
    private void removeHostEntry(AclEntry entry) {
	if (entry instanceof HostAclEntryImpl) {
	    if (entry.isNegative()) {
		deniedHosts.removeElement(entry);
	    } else {
		allowedHosts.removeElement(entry);
	    }
	}
    }
	
    // Overrides checkPermission in AclImpl
    public boolean checkPermission(Principal principal, Permission permission) {

	// Cover the case where the principal is a host
	if (principal instanceof Host) {
	    return checkHost((Host)principal, permission);
	}
	return super.checkPermission(principal, permission);
    }

    public void setName(Principal caller, String name)
	    throws NotOwnerException {

	// The name can be set once. Any later change throws SecurityException.
	if (super.getName() != null) {
	    throw new SecurityException("ACL name may not be changed");
	}
	super.setName(caller, name);
    }

    // Override AclImpl.addEntry to add support for hosts
    public synchronized boolean addEntry(Principal caller, AclEntry entry)
	    throws NotOwnerException {

	boolean result = super.addEntry(caller, entry);
	
	if (result == true) {
	    try {
		// A failed disk write undoes the in-memory add, so memory and file agree. Host indexing
		// happens only after the write succeeds.
		sync();
	    } catch (IOException e) {
		Realm.logError(e, "Cannot add entry " + entry);
		super.removeEntry(caller, entry);
		return false;
	    }

	    // add entry in the host vector if it is a host
	    addHostEntry(entry);
	}
	return result;
    }

    // Override AclImpl.removeEntry to remove support for hosts
    public synchronized boolean removeEntry(Principal caller, AclEntry entry)
	    throws NotOwnerException {

	boolean result = super.removeEntry(caller, entry);
	
	if (result == true) {
	    try {
		// A failed disk write puts the entry back, and the host lists are updated only after the
		// write succeeds.
		sync();
	    } catch (IOException e) {
		Realm.logError(e, "Cannot remove entry " + entry);
		super.addEntry(caller, entry);
		return false;
	    }

	    // Delete the host from the host vector if it is a Host entry
	    removeHostEntry(entry);
	}
	return result;
    }
}
