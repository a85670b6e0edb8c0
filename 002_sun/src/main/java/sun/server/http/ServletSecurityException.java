package sun.server.http;

/*
 * You can localize these strings for your site/language/etc if you
 * use the system properties mechanism.
 */
public class ServletSecurityException extends SecurityException 
{
    public ServletSecurityException (String s) {
	// The message is the property "security.<s>", or the key itself when unset. For example,
	// "exit" gives "security.exit".
	super (System.getProperty ("security." + s,
		"security." + s));
	// Every construction prints to standard output and dumps a stack trace, even when the caller
	// later catches it.
	System.out.println ("*** Security Exception: " + s + " ***");
	printStackTrace ();
    }

    public ServletSecurityException (String s, String rest) {
	super ((System.getProperty ("security." + s,
		"security." + s)
		+ ": " + rest));
	System.out.println ("*** Security Exception: "
	    + s + ":" + rest
	    + " ***");
	printStackTrace ();
    }
}
