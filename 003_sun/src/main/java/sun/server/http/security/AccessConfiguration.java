/*
 * Keeps access rules keyed by resource pattern, each holding a ProtectionAttributes record of
 * authenticator and ACL name. Rules sit in a RegexpPool for lookup and are mirrored in a vector of
 * patterns for listing; synchronized methods keep both in step.
 */
package sun.server.http.security;

import java.util.Enumeration;
import java.util.Vector;

import sun.server.misc.RegexpPool;

public class AccessConfiguration {
    // the configuration
    private RegexpPool config;

    // names of protected resources
    private Vector resources;

    public AccessConfiguration() {
	config = new RegexpPool();
	resources = new Vector(20, 20);
    }


    public synchronized void addConfig(String pattern, AuthBase authn,
				       String aclName) 
    {
	ProtectionAttributes attr;

	attr = new ProtectionAttributes(pattern, authn, aclName);

	// A trailing '*' is added, so "/docs" is stored as "/docs*"; deleteConfig applies the same
	// rule to reach that key.
	if (pattern.endsWith("*") == false)
	    pattern += "*";
	config.replace(pattern, attr);
	if (resources.contains(pattern) == false)
	    resources.addElement(pattern);
    }

    public synchronized void deleteConfig(String pattern) {
	if (pattern.endsWith("*") == false) {
	    pattern += "*";
	}
	config.delete(pattern);
	resources.removeElement(pattern);
    }

    public synchronized ProtectionAttributes getConfig(String resource) {
	ProtectionAttributes result;
	config.reset();
	result = (ProtectionAttributes)config.matchNext(resource);
	return result;
    }

    public synchronized Enumeration getProtectedObjects() {
	return resources.elements();
    }

    public synchronized boolean isProtected(String resource) {
	return resources.contains(resource);
    }


    public synchronized void reset() {
	resources.removeAllElements();
	config = new RegexpPool();
    }
}
