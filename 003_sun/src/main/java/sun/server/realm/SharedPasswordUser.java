/*
 * Represents a realm user whose plain-text password sits in a FilePassword store, keyed by the
 * principal's name and read afresh on each call rather than cached. authenticate fetches the
 * stored password and compares it with sameChars. setAuthInfo accepts only a String and writes it
 * through to the same store, and delete writes null for this name.
 */
package sun.server.realm;

import sun.security.acl.PrincipalImpl;

/**
 * Clear passphrases.  This is provided for completeness, but ought
 * not be used in the real world.
 */
final class SharedPasswordUser
extends PrincipalImpl
implements User, PassphraseAuth {

	private FilePassword	file;
	private Realm		realm;

	SharedPasswordUser (Realm r, FilePassword f, String n)
	{
		super (n);
		realm = r;
		file = f;
	}

	public boolean
	authenticate (String password)
	throws NoSuchUserException
	{
		String p = file.getPasswd (getName ());

		// if the stored password is null, the comparison returns false
		return sameChars (password, p);
	}

	/**
	 * Returns false at once on a length mismatch, but otherwise ORs the XOR of every character
	 * pair instead of stopping at the first difference. For example, "abc" against "abd" gives 'c'
	 * ^ 'd' = 7, so diff is nonzero and the result is false.
	 */
	private static boolean sameChars (String a, String b)
	{
		int n = a.length ();
		if (b == null || b.length () != n)
			return false;
		int diff = 0;
		for (int i = 0; i < n; i++)
			diff |= a.charAt (i) ^ b.charAt (i);
		return diff == 0;
	}

	public Realm	getRealm () { return realm; }

	public Object getAuthInfo ()
	throws NoSuchUserException
	{
		return file.getPasswd (getName ());
	}

	public void setAuthInfo (Object passwd) throws BadRealmException
	{
		if (!(passwd instanceof String))
			throw new IllegalArgumentException
					("not a string:  " + passwd);
		file.setPasswd (getName (), (String) passwd);
	}
	
	public Object[] getAttributes (String[] attrs)
	{
		Realm.logError ("SharedPasswordUser.getAttributes NYI");
		return null;
	}

	public void setAttributes (String[] attrs, Object[] values)
	{
		Realm.logError ("SharedPasswordUser.setAttributes NYI");
	}

	public void delete () throws BadRealmException
	{
		file.setPasswd (getName (), null);
	}
}
