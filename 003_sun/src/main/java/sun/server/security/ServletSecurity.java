package sun.server.security;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.Certificate;
import java.util.Hashtable;

import sun.server.ServiceSecurity;
import sun.server.ServletThreadGroup;

/**
 *
 * This class provides a security manager to be run within the
 * extensible servlet web server.
 * <p>
 * The basic check consists of two parts:  is the operation allowed
 * for all servlets, and if not, does a certificate exist which
 * grants access to perform the needed operation.
 */

public class ServletSecurity
extends ServiceSecurity {

    /**
     *  Servlet repository:  As servlets are verified, they are
     *  entered here.
     */
private Hashtable certTable = new Hashtable();

    /**
     *  Local class loader must all be referenced from here,
     *  so that file changes are recognized.
     */
private ClassLoader localClassLoader = null;
 
    /**
     *  The time stamp of the servlet class loader.
     */
private long classLoaderTime = 0;

    /**
     *  ACL permission information.
     */
private ServletAclInfo aclInfo;

    /**
     *  Static class object representation for HttpServlet.
     */
private static Class HTTPSERVLET;

    /**
     *  Initializes the http servlet class object...
     */
static {
    try {
        HTTPSERVLET = Class.forName("java.servlet.http.HttpServlet");
    } catch ( Exception e ) {
    }
}

    /**
     * Code loaded by a local ServletClassLoader counts as not being in a servlet, so every check
     * below lets it through as if it were server code.
     */
    boolean inServlet() {
	ClassLoader cLoader = currentClassLoader();
	if ( cLoader instanceof ServletClassLoader &&
	     ((ServletClassLoader)cLoader).local ) {
	    return false;
	}
	return inClassLoader();
    }

    /** 
     *  Get the current context.
     */
public Object getSecurityContext() {
     // The context is the certificate registered for the calling servlet, or null when no servlet
     // class sits above HttpServlet on the stack.
     return findCertificate();
}

    public synchronized void checkCreateClassLoader() {
	if ( inServlet() ) {
	    throw new ServletSecurityException("classloader");
	}
    }

    public synchronized void checkAccess(Thread t) {
	if ( inServlet() && ! ( t.getThreadGroup() instanceof ServletThreadGroup ) ) {
	    throw new ServletSecurityException("thread");
	}
    }

    public synchronized void checkAccess(ThreadGroup g) {
	if ( inServlet() && ! ( g instanceof ServletThreadGroup ) ) {
	    throw new ServletSecurityException("threadgroup", g.toString());
	}
    }

    public synchronized void checkExit(int status) {
	if ( inServlet() ) {
	    throw new ServletSecurityException("exit", String.valueOf( status) );
	}
    }

    public synchronized void checkExec(String cmd) {
	if ( inServlet() ) {
	    Certificate cert = findCertificate();
	    if ( ! aclInfo.checkAccess( cert, ServletAclInfo.P_EXEC ) )
		throw new ServletSecurityException("exec", cmd);
	}
    }

    public synchronized void checkLink(String libName) {
	if ( !inServlet() ) {
	    return;
	}
	// Only linkage at class loader depth 2 or 3 needs a certificate.
	switch ( classLoaderDepth() ) {
	    // Cases 2 and 3 fall through to the break, so other depths pass without any certificate
	    // lookup.
	    case 2:
	    case 3:
	        Certificate cert = findCertificate();
		if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_LINK) )
		throw new ServletSecurityException("link", libName);
	    default:
		break;
	}
    }

    public synchronized void checkRead(FileDescriptor fd) {
	// An invalid descriptor is refused even outside servlets; servlets may otherwise read a
	// descriptor only from within socket input streams.
	if ( ( inServlet() && !inClass("java.net.SocketInputStream") ) || ! fd.valid() ) {
	    throw new ServletSecurityException("fd.read");
	}
    }

    public synchronized void checkRead(String file) {
	if ( ! inServlet() ) {
	    return;
	}
	checkRead( file, ( (ServletClassLoader) currentClassLoader() ).base );
    }

    public synchronized void checkRead(String file, Object context) {
	if ( ! inServlet() ) {
	    return;
	}
	checkRead( file );
	if ( context != null ) {
	    // Both checks must pass: the servlet's own base first, then the URL given as the context.
	    checkRead( file, (URL) context );
	}
    }

    /**
     *  Check if the protocol/file correspond to the base URL.  This is done
     *  by comparing the current URL file against the given file.  If they are
     *  equivalent, then there is local access.  Otherwise, a certificate must
     *  be found and checked for appropriate ACL.
     *  @param localFile the local filename to check for
     *  @param check the URL to check if matches
     *  @exception ServletSecurityException if not permitted for some reason.
     */
    public synchronized void checkRead(String localFile, URL check) {
	if (inCheck)
	    return;
	if (inServlet()) {
	// While set, checks triggered by this check's own work, such as canonical path lookups, return
	// at once instead of recursing.
	inCheck = true;
	try {

	    // A file under the servlet's own file: base is readable without a certificate.
	    if ( ( check.getProtocol().equals("file") ) &&
		isWithin( localFile, check.getFile().replace('/',File.separatorChar)) )
		return;
	    
	    Certificate cert = findCertificate();
	    if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_FILEREAD) )
		throw new Exception();
	    return;
	} catch ( Exception e ) {
	    throw new ServletSecurityException("file.read", localFile);
	} finally{
	    inCheck = false;
	}
	}
    }

    /**
     *  Tell whether the file lies at or below the given base path,
     *  comparing canonical forms of both.
     */
    private static boolean isWithin(String localFile, String base) {
	try {
	    String path = new File( localFile ).getCanonicalPath();
	    String dir = new File( base ).getCanonicalPath();
	    if ( path.equals( dir ) )
		return true;
	    // The trailing separator stops a sibling from matching by prefix: with base /srv/s,
	    // /srv/sx/a must not count as inside.
	    if ( ! dir.endsWith( File.separator ) )
		dir = dir + File.separator;
	    return path.startsWith( dir );
	} catch ( IOException e ) {
	    // A path that cannot be resolved is treated as outside the base, which leads to the
	    // certificate check.
	    return false;
	} catch ( SecurityException e ) {
	    return false;
	}
    }

    public synchronized void checkWrite(FileDescriptor fd) {
	if ( ( inServlet() && !inClass("java.net.SocketOutputStream") ) ||
	    ! fd.valid() ) {
	    throw new ServletSecurityException("fd.write");
	}
	return;
    }

    public synchronized void checkWrite(String file) {
		if (inCheck)
			return;
		if (inServlet()) {
    	inCheck = true;
	try {
	    Certificate cert = findCertificate();
	    if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_FILEWRITE) ) {
		throw new Exception();
	    }
	}catch ( Exception e ) {
	    throw new ServletSecurityException("file.write", file);
	} finally { 
	    inCheck = false;
	    }
    	}
    }

    public synchronized void checkDelete(String file) {
	checkWrite( file );
    }

    public synchronized void checkConnect(String host, int port) {
	if ( ! inServlet() ) {
	    return;
	}
	/* Connections made through HttpClient are not checked here. */
	if (classDepth("sun.net.www.http.HttpClient") > 1)
		return;
	checkConnect( ((ServletClassLoader)currentClassLoader()).base.getHost(),
		      host );
    }

    public synchronized void checkConnect(String host, int port, Object context) {
	if ( ! inServlet() ) {
	    return;
	}
	checkConnect( host, port );
	if ( context != null )
	    checkConnect( ((URL)context).getHost(), host );
    }

    /**
     * Try to resolve addresses to same address for both.  If these fail, or
     * otherwise differ, and a valid certificate is not found that gives access,
     * then this will throw an exception.  If they equate, return.
     */
    public synchronized void checkConnect(String localHost, String hostName) {
	if (inCheck)
	    return;
	if ( ! inServlet()) {
		return;
	}
				// With no base host to compare against, the connection is allowed.
				if (localHost == null) {/* no host to compare against */
					return;
				}
				// Equal names are accepted without any name lookup.
				if (localHost.equals(hostName)) {/* then no problem */
					return;
				}
			inCheck = true;
			try {
				// Name lookups here would re-enter checkConnect; inCheck makes those nested calls
				// return. A host that cannot be resolved throws and so is refused.
				if (!InetAddress.getByName(localHost).equals(
					InetAddress.getByName(hostName))) {
					Certificate cert = findCertificate();
					if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_SOCKETCONNECT)) {
						throw new Exception();
					}
				}
			} catch ( Exception e ) {
					throw new ServletSecurityException("socket.connect", localHost + "->" + hostName);
			} finally{
					inCheck = false;
				}
    }

    public synchronized void checkListen(int port) {

		if (inCheck)
			return;
		if (inServlet()) {
			inCheck = true;
			try {
				Certificate cert = findCertificate();
				if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_SOCKETLISTEN) ) {
					throw new Exception();
				}
			}catch ( Exception e ) {
				throw new ServletSecurityException("socket.listen", String.valueOf( port ));
			} finally { 
				inCheck = false;
			}
		}
    }

    public synchronized void checkAccept(String addr, int port) {
		if (inCheck)
			return;
		if (inServlet()) {
		inCheck = true;
		try {
		    Certificate cert = findCertificate();
		    // Accepting needs the same permission as listening.
		    if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_SOCKETLISTEN) ) {
			throw new Exception();
	    }
	}catch ( Exception e ) {
		throw new ServletSecurityException("socket.accept", addr + ":" + String.valueOf( port ));
	} finally { 
		inCheck = false;
	    }
    	}
    }

    public synchronized void checkMulticast(InetAddress maddr) {
	if ( inServlet() ) {
	    throw new ServletSecurityException("multicast");
	}
    }

    public synchronized void checkMulticast(InetAddress maddr, byte ttl) {
	if ( inServlet() ) {
	    throw new ServletSecurityException("multicast");
	}
    }

    public synchronized void checkPropertiesAccess() {
		if (inCheck)
			return;
		if (inServlet()) {
			inCheck = true;
			try {
				Certificate cert = findCertificate();
				if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_PROPACCESS) ) {
					throw new Exception();
				}
			}catch ( Exception e ) {
				throw new ServletSecurityException("properties access");
			} finally { 
				inCheck = false;
			}
		}
    }

    /**
     * Servlets may only access a property if the system property
     * "&lt;key&gt;.servlet" is set to true.
     */
    public synchronized void checkPropertyAccess(String key) {
	// For example, reading "user.home" needs the property "user.home.servlet" to be "true", in any
	// letter case.
	if ( !inCheck && inServlet() &&
	    ! "true".equalsIgnoreCase(property( key + ".servlet" ))
	   ) {
	    throw new ServletSecurityException("properties");
	}
    }

    /** A system property, read without a check of its own: the check would read it again. */
    private String property(String key) {
	// The previous value is restored, not cleared, so a caller already inside a check keeps its
	// guard.
	boolean was = inCheck;
	inCheck = true;
	try {
	    // Reading through property() stops getProperty's own checkPropertyAccess from calling back
	    // into this method without end.
	    return System.getProperty(key);
	} finally {
	    inCheck = was;
	}
    }

    public synchronized boolean checkTopLevelWindow(Object window) {
	if (inServlet()) {
	    throw new ServletSecurityException("top leve window");
	}
	return true;
    }

    public synchronized void checkPrintJobAccess() {
	if ( inServlet() ) {
	    throw new ServletSecurityException("print job access");
	}
    }

    public synchronized void checkSystemClipboardAccess() {
	if (inServlet()){
	    throw new ServletSecurityException("system clipboard access");
	}
    }

    public synchronized void checkAwtEventQueueAccess() {
	if ( inServlet() ) {
	    throw new ServletSecurityException("awt event queue");
	}
    }

    public synchronized void checkPackageAccess(String packag) {
	// Only the top-level package name is checked.
	int q = packag.indexOf('.');
	if ( q > 0 ) {
	    packag = packag.substring(0, q);
	}
	if ( inServlet() && "true".equalsIgnoreCase(property(
	    "package.restrict.access." + packag )) ) {
	    throw new ServletSecurityException("checkPackageAccess:"
					    + packag );
	}
    }

    public synchronized void checkPackageDefinition(String packag) {
	// This is a plain prefix test, so names such as "javax" or "sunny" are refused as well.
	if ( inServlet() && ( packag.startsWith("java")
		|| packag.startsWith("sun") ) ) {
	    throw new ServletSecurityException("checkPackageDefinition:" + packag );
	}
    }

    public synchronized void checkSetFactory() {
	if ( inServlet() ) {
	    throw new ServletSecurityException("checkSetFactory");
	}
    }

    /**
     * No security check is performed.
     */
    public synchronized void checkSecurityAccess(String arg) {
    }

    public synchronized void checkMemberAccess(Class target, int which) {
	if ( inServlet() ) {
	    throw new ServletSecurityException("checkMemberAccess");
	}
    }

    public synchronized ThreadGroup getThreadGroup() {
	if ( inServlet() ) {
	    throw new ServletSecurityException("getThreadGroup");
	}
	return super.getThreadGroup();
    }

    /**
     *  Check with the name of a servlet whether it may be loaded,
     *  and register its certificate if so.
     */
public synchronized void checkLoad(String name, Certificate cert) {
    // A name may be registered only once; a second load under the same name is refused even with a
    // valid certificate.
    if ( certTable.containsKey(name ) ) {
	throw new ServletSecurityException("checkLoad: servlet " + name
					 + " already loaded");
    } else if ( ! aclInfo.checkAccess(cert, ServletAclInfo.P_LOAD) ) {
	throw new ServletSecurityException("checkLoad: servlet " + name
					 + " is not authorized to load");
    } else {
	// The certificate is stored only after the ACL allows the load, so findCertificate finds only
	// permitted servlets.
	certTable.put(name, cert);
    }
}

    /**
     * Return a servlet class loader based on the given URL.
     */
    public ClassLoader getClassLoader(URL url) {
	return ServletClassLoader.getClassLoader( url );
    }

    /**
     *  Get the local class loader.
     *
     *  @param dir The base directory to add to the CLASSPATH
     *  @param clazz The local class name we are looking for
     */
    public ClassLoader getClassLoader( String dir,
				String clazz ) {
        // The loader is created once and replaced only when the class file changes after it was
        // made.
        if (localClassLoader == null) {
            localClassLoader = ServletClassLoader.getClassLoader( dir );
            classLoaderTime = System.currentTimeMillis();
        } else {
            long dtime = 0;
            File classFile = new File( dir,
				clazz.replace('.',File.separatorChar) + ".class" );
	       // lastModified gives 0 for a missing file, so a missing class never forces a new
	       // loader.
	       dtime = classFile.lastModified();

	   if (dtime > classLoaderTime) {
                localClassLoader = ServletClassLoader.getClassLoader( dir );
                classLoaderTime = System.currentTimeMillis();
            }
        }
        return localClassLoader;
    }

    /**
     *  Find the certificate of the servlet class directly above
     *  HttpServlet on the stack.
     */
    private Certificate findCertificate() {
	Class [] contexts = getClassContext();

	Class servletClass = null;
	for ( int i=0; i<contexts.length && servletClass == null; i++) {
	    // If HttpServlet could not be loaded, HTTPSERVLET is null, nothing matches, and null is
	    // returned.
	    if ( contexts[i].equals( HTTPSERVLET ) ) {
		// The entry just before HttpServlet on the stack is taken as the servlet class; its name
		// is the key into certTable.
		servletClass = contexts[i-1];
	    }
	}
	// No valid servlet is on the stack.
	if ( servletClass == null ) {
	    return null;
	}
	String name = servletClass.getName();
	return (Certificate)certTable.get( name );
    }

    /**
     * Set the permission information..
     */
void setAclInfo(ServletAclInfo aclInfo) {
	this.aclInfo = aclInfo;
    }
}
