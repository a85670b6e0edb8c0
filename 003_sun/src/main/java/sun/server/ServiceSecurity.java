package sun.server;

import java.net.URL;
import java.security.AccessController;
import java.security.Certificate;

/**
 * Every method here refuses with SecurityException; a subclass must override them to permit class
 * loading.
 */
public abstract class ServiceSecurity extends SecurityManager {

    public void checkLoad(String s, Certificate certificate) {
	throw new SecurityException();
    }

    public ClassLoader getClassLoader(URL url) {
	throw new SecurityException();
    }

    public ClassLoader getClassLoader(String localRoot, String codebase) {
	throw new SecurityException();
    }

    /*
     * SecurityManager's members of JDK 1.1 that JDK 17 dropped, on its class context. A depth
     * counts from the caller of these methods (0); the system class loader counts as no loader.
     * The class loader walks end at the first privileged caller (AccessController.doPrivileged).
     */
    protected boolean inCheck;

    protected int classDepth(String name) {
	Class[] context = getClassContext();
	for (int i = 1; i < context.length; i++)
	    if (context[i].getName().equals(name))
		return i - 1;
	return -1;
    }

    protected boolean inClass(String name) {
	return classDepth(name) >= 0;
    }

    protected int classLoaderDepth() {
	Class[] context = getClassContext();
	for (int i = 1; i < context.length; i++) {
	    ClassLoader loader = context[i].getClassLoader();
	    if (loader != null && loader != ClassLoader.getSystemClassLoader())
		return i - 1;
	    if (context[i - 1] == AccessController.class && context[i] != AccessController.class)
		break;
	}
	return -1;
    }

    protected ClassLoader currentClassLoader() {
	Class[] context = getClassContext();
	for (int i = 1; i < context.length; i++) {
	    ClassLoader loader = context[i].getClassLoader();
	    if (loader != null && loader != ClassLoader.getSystemClassLoader())
		return loader;
	    if (context[i - 1] == AccessController.class && context[i] != AccessController.class)
		break;
	}
	return null;
    }

    protected boolean inClassLoader() {
	return currentClassLoader() != null;
    }

}
