/*
 * Enumerates account names through native calls. The constructor rewinds the database and reads
 * one name ahead, so a null lookahead ends the enumeration.
 */
package sun.server.realm;

import java.util.Enumeration;

/* package */
class UNIXUserEnumeration implements Enumeration {

	// for enumeration implementation
	private String nextUserName;

	/* package */
	UNIXUserEnumeration ()
	{
		setpwent ();
		nextUserName = getNextUserName ();
	}

	public boolean hasMoreElements ()
		{ return (nextUserName == null) ? false : true; }

	public Object nextElement ()
	{
		String	retval = nextUserName;

		nextUserName = getNextUserName ();
		return retval;
	}

	private native void setpwent ();
	private native String getNextUserName ();
}
