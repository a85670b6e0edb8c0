package sun.server.realm;

import java.io.File;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;

/**
 * Provides access to the standard UNIX NIS or /etc/passwd realm,
 * through native code.
 */
public final class UNIXRealm extends Realm {

	private UNIXRealm (File f)
	{
		super (f);
		setName ("UNIX");
	}

	// built in groups

	class GroupEnum implements Enumeration {
		// no groups are listed
		public boolean hasMoreElements () { return false; }
		public Object nextElement () { return null; }
	}

	private static UNIXRealm self = null;
	private static boolean checkedLibrary;

	/**
	 * Loads the native library on every call until it fails once; after a failure, or after get()
	 * has run, the cached answer is used.
	 */
	static boolean present ()
	{
		// Before get() runs, self is null here, so once a load has failed this always reports
		// false.
		if (checkedLibrary)
			return (self == null) ? false : true;

		try {
			System.loadLibrary ("server");
		} catch (UnsatisfiedLinkError e) {
			checkedLibrary = true;
			return false;
		}
		return true;
	}

	/**
	 * Returns the single realm instance accessing the underlying UNIX
	 * password database, or null if the native library can't be loaded.
	 *
	 * @param passwdFile passed on to the realm
	 */
	static UNIXRealm get (File passwdFile)
	{
		// After the first successful get(), later calls return the same instance and ignore their
		// passwdFile argument.
		if (checkedLibrary)
			return self;
		if (!present ())
			return null;
		// The instance is created only after the native library loads, so the native methods of
		// UNIXUser can be linked.
		self = new UNIXRealm (passwdFile);
		checkedLibrary = true;
		return self;
	}

	public String[] getAuthSchemes ()
	{
		String s[] = new String [1];
		s[0] = "UNIX";
		return s;
	}

	public boolean isAuthSupported (String authtype)
		{ return authtype.equals ("UNIX"); }

	// user stuff

	public Enumeration getUserNames ()
		{ return UNIXUser.list (); }
	/**
	 * A new UNIXUser is built on each call, so its password and home directory are read from the
	 * system each time.
	 */
	public User getUser (String name)
	throws NoSuchUserException
		{ return new UNIXUser (this, name); }

	public void deleteUser (String name) throws InUseException
	{
		// Always refuses: accounts here are managed outside this realm.
		throw new InUseException ("Delete UNIX users using native tools");
	}

	// the "root" user owns ACLs by default

	public Principal getDefaultAclOwner ()
	throws BadRealmException
	{
		try {
			// Fails with BadRealmException if the system has no root entry.
			return getUser ("root");
		} catch (NoSuchUserException e) {
			String m = "Can't find 'root' user in realm "
				   + getName ();
			logError (m);
			throw new BadRealmException (m);
		}
	}

	// group stuff

	public Enumeration getGroupNames ()
		{ return new GroupEnum (); }
	public Group getGroup (String name)
	throws NoSuchGroupException
		{ throw new NoSuchGroupException (name); }
	public Group makeGroup (String name)
		{ throw new IllegalArgumentException (
				"Creating UNIX groups is not supported"); }
	public boolean deleteGroup (String name)
	throws NoSuchGroupException
		{ throw new NoSuchGroupException (name); }
}
