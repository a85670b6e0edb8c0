/*
 * Represents a user drawn from the system password database through native methods. The
 * constructor loads the cached password and home directory, and authentication is handed to a
 * native crypt check. Every mutator and attribute call throws IllegalArgumentException, and list
 * wraps native account enumeration.
 */
package sun.server.realm;

import java.util.Enumeration;

import sun.security.acl.PrincipalImpl;

final class UNIXUser
extends PrincipalImpl
implements User, PassphraseAuth {

	private Realm		realm;
				// cached password from NIS or /etc/passwd
	private String 		passwd;
	private String		homedir;

	UNIXUser (Realm r, String name)
	throws NoSuchUserException
	{
		super (name);
		realm = r;

		// If either field is still null after the native load, the name is treated as an unknown
		// user.
		loadFromPasswd ();
		if (homedir == null || passwd == null)
			throw new NoSuchUserException ("UNIX user " + name);
	}
	private native void loadFromPasswd ();

	public boolean authenticate (String password)
	throws NoSuchUserException
	{
		// A result of 1 means match and 0 means mismatch. Any other value, such as -1, falls
		// through to NoSuchUserException.
		switch (checkCrypt (password)) {
		case 1:		return true;
		case 0:		return false;
		}
		throw new NoSuchUserException (getName ());
	}
	private native int checkCrypt (String input);

	public Realm	getRealm () { return realm; }

	public Object getAuthInfo ()
	throws NoSuchUserException
	{
		return passwd;
	}

	public void setAuthInfo (Object passwd) throws BadRealmException
	{
		throw new IllegalArgumentException ("Can't set auth info");
	}

	public Object[] getAttributes (String[] attrs)
	{
		throw new IllegalArgumentException ("UNIXUser.getAttributes NYI");
	}

	public void setAttributes (String[] attrs, Object[] values)
	{
		throw new IllegalArgumentException (
					"can't set any attributes");
	}

	public void delete () throws BadRealmException
	{
		throw new IllegalArgumentException (
					"can't delete any user accounts");
	}

	// enumerate users, by getpwent() etc.
	
	static Enumeration list () { return new UNIXUserEnumeration (); }

}
