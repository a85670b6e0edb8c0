/*
 * Keeps a group's membership in the file <name>.grp inside the realm directory, one member per
 * line. The constructor reads each trimmed line and resolves it first as a user, then as a group.
 * make creates an empty file and then loads it. addMember and removeMember change the in-memory
 * group and then rewrite the whole file through sync. delete removes the file, and sync afterwards
 * refuses to write.
 */
package sun.server.realm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import sun.security.acl.GroupImpl;

final class FileGroup extends GroupImpl {
    private File	groupFile;
    private Realm	realm;
    private static String extension = ".grp";

    /**
     * Example: name "staff" and dir "/r" give "/r/staff.grp" on a '/' platform.
     */
    private static File getFile(String name, File dir) {
	StringBuffer buf = new StringBuffer();

	buf.append(dir.getPath());
	buf.append(File.separatorChar);
	buf.append(name);
	buf.append(extension);

	File f = new File(buf.toString());
	return f;
    }
    
    /**
     * Fails with InUseException if the file is already there. An empty new file loads as a group
     * with no members.
     */
    static FileGroup make(
	String groupName,
	Realm realm
    ) throws BadRealmException, InUseException {
	File f = getFile(groupName, realm.getRealmDir());
	if (f.exists()) {
	    throw new InUseException("group exists: " + groupName);
	}

	try {
	    FileOutputStream out = new FileOutputStream(f);
	    out.close();
	    return new FileGroup(groupName, realm);
	} catch (BadRealmException e) {
	    throw e;
	} catch (Exception e) {
	    String msg = "error creating group, realm = " + realm + 
		", group = " + groupName;
	    Realm.logError(e, msg);
	    throw new BadRealmException(msg);
	}
    }
    
    static Enumeration list(Realm realm) throws BadRealmException {
	File realmDir = realm.getRealmDir();
	Vector v = new Vector(10,10);
	String filename[] = realmDir.list();
	// Names come from the first ".grp" in each file name, so "staff.grp" lists as "staff".
	for (int i = 0; i < filename.length; i++) {
	    if (filename[i].endsWith(extension)) {
		v.addElement(filename[i].substring(0, 
						   filename[i].indexOf(extension)));
	    }
	}
	return v.elements();
    }
    
    FileGroup(String groupName, Realm realm) 
    throws NoSuchGroupException, BadRealmException {
	super(groupName);

	this.realm = realm;
	groupFile = getFile(groupName, realm.getRealmDir());
	// A missing file raises NoSuchGroupException before anything is read.
	if (!groupFile.exists()) {
	    throw new NoSuchGroupException(
		"realm = " + realm + ", group = " + groupName
	    );
	}
	
	try {
	    String line;
	    DataInputStream in = new DataInputStream(
		new FileInputStream(groupFile)
	    );
	    try {
		while ((line = in.readLine()) != null) {
		    String member = line.trim();
		    try {
			// super.addMember is used so that loading never calls sync, which would truncate the
			// file while it is still being read.
			super.addMember(realm.getUser(member));
		    } catch (NoSuchUserException e) {
			// not a user; try it as a nested group
			try {
			    // A name that is not a user is tried as a group. Any failure there becomes
			    // BadGroupException.
			    super.addMember(realm.getGroup(member));
			} catch (Exception ex) {
			    String msg = "no such group member: " + 
				" realm = " + realm + 
				", group = " + groupName + 
				", member = " + member;
			    Realm.logError(e, msg);
			    throw new BadGroupException(msg);
			}
		    }
		}
	    } finally {
		// Closes the input even when a member fails to resolve.
		in.close();
	    }
	} catch (IOException e) {
	    String msg = 
		"reading group, " + 
		", realm = " + realm + 
		", group = " + groupName;
	    Realm.logError(e, msg);
	    throw new BadRealmException(msg);
	}
    }
    
    public Realm getRealm() {
	return realm;
    }
    /**
     * Removes only the file; the in-memory members remain.
     */
    void delete() throws IOException {
	if (!groupFile.exists()) {
	    throw new IOException("group already deleted: " + this);
	}
	groupFile.delete();
    }
    
    public boolean addMember(Principal principal) {
	boolean result = super.addMember(principal);
	
	// The file is rewritten only when the in-memory change succeeded. If the rewrite fails, the
	// method returns false and the member stays in memory.
	if (result == true) {
	    try {
		sync();
	    } catch (IOException e) {
		Realm.logError(e, "FileGroup addMember failed for " + principal);
		return false;
	    }
	}
	return result;
    }
    
    public boolean removeMember(Principal principal) {
	boolean result = super.removeMember(principal);
	
	if (result == true) {
	    try {
		sync();
	    } catch (IOException e) {
		Realm.logError(e, "FileGroup removeMember failed for " + principal);
		return false;
	    }
	}
	return result;
    }
    
    private synchronized void sync() throws IOException {
	// The check stops FileOutputStream from recreating a deleted group's file.
	if (!groupFile.exists()) {
	    throw new IOException("group was deleted: " + this);
	}
	
	PrintStream log = new PrintStream(
	    new FileOutputStream(groupFile)
	);
	// The constructor reads each line back as a name to look up in the realm, so the file reloads
	// only if each member's toString gives that name.
	Enumeration e = members();
	while (e.hasMoreElements()) {
	    log.println(((Principal)e.nextElement()).toString());
	}
	// PrintStream swallows write errors, so only a failure to open the file reaches the caller as
	// an IOException.
	log.close();
    }
}
