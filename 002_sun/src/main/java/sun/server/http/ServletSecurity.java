package sun.server.http;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import sun.server.ServiceSecurity;
import sun.server.security.ServletClassLoader;

/**
 * Each check either returns, meaning allowed, or throws ServletSecurityException; none returns a
 * refusal value.
 */
public class
ServletSecurity extends ServiceSecurity {

    /*
     * Implement a simple security manager for servlet classes loaded
     * through a ServletClassLoader.
     *
     * Depending on the configured network mode, this manager forbids
     * network connections, limits them to the host the servlet came
     * from, or allows them all.
     *
     * This manager also does simple ACL-based controls on which files
     * may be accessed.
     *
     * This manager forbids servlets from exiting the VM, creating their
     * own class loaders, listening for or accepting connections, and
     * linking native libraries.  It limits access to properties.
     */

    /*
     * Initialization of ACL-based access controls.
     */
    boolean	initACL;
    /**
     * A null array means the ACL was "*" and every path passes; an empty array means no path
     * matches. Both are filled on the first file check.
     */
    String	readACL [];
    String	writeACL [];

    /*
     * Servlets may use the network either as a "none", "host", or
     * "unrestricted" level.  The "host" level is a restrictive one, so only
     * allows servlets to talk to the hosts they originally came from.
     */
    int		networkMode;

    /**
     * These values are only compared against networkMode; reset always leaves it holding one of
     * the three.
     */
    static final int NETWORK_NONE = 1;
    static final int NETWORK_HOST = 2;
    static final int NETWORK_UNRESTRICTED = 3;

    /*
     * Constructor for the class.  Sets the network mode from the
     * current properties.
     */
    public ServletSecurity () 
    {
        reset ();
    }

    /*
     * Reset the security state based on current property values.
     */
    public void 
    reset ()
    {
	String		level;

	// Any value other than "unrestricted" or "none", including a misspelt one, falls through to
	// host mode.
	level = System.getProperty ("server.security.mode");
	if (level == null)
	    level = "host";
	if (level.equals ("unrestricted")) {
	    networkMode = NETWORK_UNRESTRICTED;
	    return;
	}
	if (level.equals ("none")) {
	    networkMode = NETWORK_NONE;
	    return;
	}
	networkMode = NETWORK_HOST;
    }

    /*
     * Check if the caller is in a servlet which is itself called directly
     * by the server.
     */
    boolean
    fromServlet ()
    {
	// Only a class-loader depth of exactly 1 counts; a servlet frame deeper in the stack does not.
	if (classLoaderDepth () != 1)
	    return false;
	return true;
    }



    /*
     * Check if the caller is in a servlet.
     */
    boolean
    inServlet ()
    {
	return inClassLoader ();
    }



    /*
     * Returns the security context for the current ClassLoader.
     */
    public Object
    getSecurityContext () {
        // The cast assumes the loader on the stack is a ServletClassLoader; any other loader type
        // raises ClassCastException. It is null when no loaded class is on the stack.
        ServletClassLoader loader = (ServletClassLoader) currentClassLoader ();

        if (loader == null)
            return null;
        return loader.base;
    }



    /*
     * Check if a localized class loader may be created. Servlets are not
     * allowed to create their own classloaders.
     */
    synchronized public void
    checkCreateClassLoader ()
    {
	// Refused only when the class-loader depth is exactly 2; other depths return without a check.
	if (classLoaderDepth () == 2)
	    throw new ServletSecurityException ("classloader");
    }


    /*
     * Check if the given thread may be accessed.  Servlets can access
     * threads in servlet thread groups but may not access any other
     * threads.
     */
    synchronized public void
    checkAccess (Thread thr)
    {
	if (classLoaderDepth () != 2)
	    return;
	// The decision rests on the group's class, so any thread in a ServletThreadGroup is reachable
	// whatever its name.
	if (thr.getThreadGroup () instanceof ServletThreadGroup)
	    return;
	throw new ServletSecurityException ("thread");
    }


    /*
     * Check if the given thread group may be accessed.  Servlets can access
     * servlet thread groups but may not access the "system" thread groups.
     * This is based on the group's class, not its name.
     */
    synchronized public void
    checkAccess (ThreadGroup grp)
    {
	if (classLoaderDepth () != 4)
	    return;
	if (grp instanceof ServletThreadGroup)
	    return;
	throw new ServletSecurityException ("threadgroup", grp.toString ());
    }




    /*
     * Servlets should not exit the VM.
     */
    synchronized public void
    checkExit (int status)
    {
	if (!inServlet ())
	    return;
	throw new ServletSecurityException ("exit", String.valueOf (status));
    }


    /*
     * Servlets may not exec other programs.
     */
    synchronized public void
    checkExec (String host)
    {
	if (!inServlet ())
	    return;
	throw new ServletSecurityException ("exec", host);
    }


    /*
     * Can we link?  No.
     */
    synchronized public void
    checkLink (String host)
    {
	switch (classLoaderDepth ()) {
	  case 2:	// servlet --> linker
	  case 3:	// servlet --> app --> linker
	    throw new ServletSecurityException ("link", host);
	}
    }


    /*
     * Servlets may not access the system properties as a whole.
     */
    synchronized public void
    checkPropertiesAccess ()
    {
	if (classLoaderDepth () != 2)
	    return;
	throw new ServletSecurityException ("properties");
    }
    
    /*
     * Servlets may read a single property only if "<key>.servlet"
     * is set to "true".
     */
    synchronized public void
    checkPropertyAccess (String key)
    {
	if (classLoaderDepth () != 2)
	    return;
	// The flag property is the key plus ".servlet", compared case-insensitively. For example, key
	// "user.dir" needs "user.dir.servlet=true".
	if ("true".equalsIgnoreCase (System.getProperty (key + ".servlet")))
	    return;
	throw new ServletSecurityException ("properties");
    }


    /*
     * Parse an ACL -- replaces the "~" prefix with the current user's home
     * dir ["*" handled higher up], and expands "+" elements into the
     * default ACL.
     */
    void
    parseACL (java.util.Vector elements, String acl, String defaultACL)
    {
	java.util.StringTokenizer tokens;
	String		element;

	// Elements are split on the platform path separator. With ":" as the separator, "~/pub:+"
	// yields the home-based prefix followed by the default entries.
	tokens = new java.util.StringTokenizer (acl,
		System.getProperty ("path.separator"));
	while (tokens.hasMoreTokens ()) {
	    element = tokens.nextToken ();
	    if (element.startsWith ("~")) {
	        // Only the leading "~" is replaced: "~/docs" becomes the home directory followed by
	        // "/docs".
	        element = System.getProperty ("user.home")
		    + element.substring (1);
		elements.addElement (element);
	    } else if (element.equals ("+")) {
		// The default list is parsed with a null default, so a "+" inside it is dropped rather
		// than expanded again.
		if (defaultACL != null)
		    parseACL (elements, defaultACL, null);
	    } else
		elements.addElement (element);
	}
    }


    /*
     * Parse an ACL, perhaps starting from a default ACL.  This logic
     * supports "*" acls (by returning a null array) and "+" acls
     * (include the defaults).
     */
    String []
    parseACL (String s, String dflt)
    {
	// A missing property gives an empty list, so no ACL entry matches.
	if (s == null)
	    return new String [0];
	// Only the exact string "*" returns null, which the file checks treat as allowing every path.
	if (s.equals ("*"))
	    return null;

	java.util.Vector elements = new java.util.Vector ();
	String		array [];

	parseACL (elements, s, dflt);
	array = new String [elements.size ()];
	elements.copyInto (array);
	return array;
    }


    /*
     * Read & write ACLs are read from system properties.  The read ACL
     * lists files a servlet can read; the write ACL lists ones it can write.
     *
     * If either the read or the write ACL is "*", it allows access to all
     * files.  If either is missing, no files are allowed.  Otherwise the
     * ACLs are lists of path prefixes, separated by the path separator.
     * "+" elements in those lists indicate that the default ACL should
     * also be incorporated; while "~" path prefixes indicate the current
     * user's home directory.
     */
    void
    initializeACLs ()
    {
	String		rdACL, wrACL;

	rdACL = System.getProperty ("acl.read");
	// The default list is used only where the main list contains "+".
	readACL = parseACL (rdACL, System.getProperty ("acl.read.default"));

	wrACL = System.getProperty ("acl.write");
	writeACL = parseACL (wrACL,
			System.getProperty ("acl.write.default"));

	/*
	 * Mark ACLs initialized, and return.
	 */
	initACL = true;
    }


    /*
     * Set ACL-based security.  Reading/accessing a file and executing it
     * aren't distinguished.
     */
    synchronized public void
    checkRead (String path)
    {
	// no servlet class loader on the stack: not restricted.

	ServletClassLoader loader = (ServletClassLoader) currentClassLoader ();

	// Callers with no class-loaded frame on the stack are not restricted.
	if (loader == null)
	    return;

	checkRead (path, loader.base);
    }

    /*
     * Set ACL-based security.  Files below the servlet's own "file:"
     * base URL are also readable.
     */
    synchronized public void
    checkRead (String path, URL ctx)
    {
	int		i;

	// A null base URL lets the read through without consulting the ACLs.
	if (ctx == null)
	    return;
	// ACLs are read from properties only once. Later changes to the acl.* properties are not
	// picked up, even by reset.
	if (!initACL)
	    initializeACLs ();
	if (readACL == null)
	    return;
	// Each entry is a plain string prefix: an entry "/tmp" admits "/tmp/a".
	for (i = readACL.length; i-- > 0; )
	    if (path.startsWith (readACL [i]))
		return;

	// The URL file part uses '/' and is converted to the local separator before comparing. With
	// '\' as the separator, "/a/b/" becomes "\a\b\".
	if (ctx.getProtocol ().equals ("file")
		    && path.startsWith (ctx.getFile ().replace ('/', File.separatorChar))) {
	    return;
	}
	throw new ServletSecurityException ("file.read", path);
    }

    /*
     * Check a read both for the current servlet and for the given
     * context URL.
     */
    public void
    checkRead (String filename, Object context)
    {
	// Both checks must pass: first against the servlet's own base, then against the given context.
	checkRead (filename);
	if (context != null)
	    checkRead (filename, (URL) context);

    }


    /*
     * Set ACL-based security.  Servlets may write only files matching
     * the write ACL.
     */
    synchronized public void
    checkWrite (String path)
    {
	int		i;

	// Unlike reads, writes have no exemption for files below the servlet's base URL.
	if (!inServlet ())
	    return;
	if (!initACL)
	    initializeACLs ();
	if (writeACL == null)
	    return;
	for (i = writeACL.length; i-- > 0; )
	    if (path.startsWith (writeACL [i]))
		return;
	throw new ServletSecurityException ("file.write", path);
    }


    /*
     * Servlets may access file descriptors only through socket streams,
     * and invalid descriptors are always rejected.
     */
    synchronized public void
    checkRead (FileDescriptor fd)
    {
	// Servlet code may read a descriptor only when SocketInputStream is on the stack. The validity
	// test below applies to every caller.
	if (inServlet () && !inClass ("java.net.SocketInputStream"))
	    throw new ServletSecurityException ("fd.read");

	// prevent any problems with invalid file descriptors.
	if (!fd.valid ())
	    throw new ServletSecurityException ("fd.read");
    }


    /**
     * Same rule as the read case, with SocketOutputStream as the required class.
     */
    synchronized public void
    checkWrite (FileDescriptor fd)
    {
	if (inServlet () && !inClass ("java.net.SocketOutputStream"))
	    throw new ServletSecurityException ("fd.write");

	// prevent any problems with invalid file descriptors.
	if (!fd.valid ())
	    throw new ServletSecurityException ("fd.write");
    }


    /*
     * Servlets may not listen for incoming connections.
     */
    synchronized public void
    checkListen (int port)
    {
	if (inServlet ())
	    throw new ServletSecurityException ("socket.listen",
		    String.valueOf (port));
    }


    /*
     * Servlets may not return from accept calls.
     */
    synchronized public void
    checkAccept (String host, int port)
    {
	if (inServlet ())
	    throw new ServletSecurityException ("socket.accept",
		    host + ":" + String.valueOf (port));
    }


    /*
     * Servlets may only connect to the host they originally came from,
     * as given by the base URL of their class loader.
     *
     * Connections made through HttpClient are not checked here.
     */
    synchronized public void
    checkConnect (String host, int port)
    {
	// all servlets should be insulated from the URLConnection impl
	// used to fetch ServletClassLoader classes.
	//
	// WARNING: dependency on the particular implementation!!

	ServletClassLoader loader = (ServletClassLoader) currentClassLoader ();

	if (loader == null)
	    return;

	// classDepth gives -1 when HttpClient is absent, so this skip applies only when HttpClient is
	// on the stack at depth 2 or more.
	if (classDepth ("sun.net.www.http.HttpClient") > 1)
	    return;

	// The host of the servlet's base URL is the originator the target must match.
	checkConnect (loader.base.getHost (), host);
    }

    /*
     * As above, and additionally checks the host against the host of
     * the given context URL.
     */
    public void
    checkConnect (String host, int port, Object locality)
    {
	// Both checks must pass: the servlet's own origin, then the given locality URL's host.
	checkConnect (host, port);
	if (locality != null)
	    checkConnect (((URL) locality).getHost (), host);
    }

    /*
     * Checks a connection from an "originator" host to the given host,
     * according to the network mode set from the "server.security.mode"
     * property.
     */
    synchronized public void
    checkConnect (String originator, String host)
    {
	InetAddress	a1, a2;

	// With no originator there is nothing to compare, and the connection is allowed.
	if (originator == null)
	    return;

	switch (networkMode) {
	  case NETWORK_NONE:
	    throw new ServletSecurityException ("socket.connect",
		originator + "->" + host);

	  case NETWORK_HOST:
	    // normal shortcut
	    if (originator.equals (host))
		return;

        // The finally block clears inCheck even when a lookup throws.
        try {
            inCheck = true;
            try {
                a1 = InetAddress.getByName (originator);
                a2 = InetAddress.getByName (host);
            } finally {
                inCheck = false;
            }
        } catch (UnknownHostException e) {
		break;		// reject when we go no further on address
        }
	    // Comparison is by resolved address, so two names for the same machine count as the same
	    // host.
	    if (a1.equals (a2))
		return;
	    break;

	  case NETWORK_UNRESTRICTED:
	    return;
	}
	throw new ServletSecurityException ("socket.connect",
		originator + "->" + host);
    }




    /*
     * Servlets may not access a top-level package when the property
     * "package.restrict.access.<package>" is true.
     */
    synchronized public void
    checkPackageAccess (String pkgname)
    {
	// only the top-level package name is checked.

	int		dot = pkgname.indexOf ('.');

	// A name with no dot, or one starting with '.', is checked whole. For "java.util", only "java"
	// is checked.
	if (dot > 0)
	    pkgname = pkgname.substring (0, dot);

	// Boolean.getBoolean is true only when the property equals "true", ignoring case.
	if (inClassLoader ()
		&& Boolean.getBoolean ("package.restrict.access."
		    + pkgname)
		)
	    throw new ServletSecurityException (
			"checkPackageAccess:" + pkgname) ;
    }


    /*
     * Servlets may not define classes in a top-level package when the
     * property "package.restrict.definition.<package>" is true.
     */
    synchronized public void
    checkPackageDefinition (String pkgname)
    {
	// only the top-level package name is checked.

	int		dot = pkgname.indexOf ('.');

	if (dot > 0)
	    pkgname = pkgname.substring (0, dot);

	if (inClassLoader ()
		&& Boolean.getBoolean ("package.restrict.definition."
		    + pkgname)
		)
	    throw new ServletSecurityException (
			"checkPackageDefinition:" + pkgname);
    }


    synchronized public void
    checkSetFactory ()
    {
	// Refused for every caller, not only servlets.
	throw new ServletSecurityException ("checkSetFactory");
    }


    synchronized public void
    checkACLaccess (java.security.Principal who, java.security.acl.Acl acl,
	    String mode)
    {
	// ACL access is always denied
	throw new ServletSecurityException ("checkACLaccess:" + mode);
    }


}
