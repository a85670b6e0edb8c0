package sun.server.http.security;

import sun.server.misc.RegexpPool;

/**
 * The protected resources of the server.  A resource is a file path
 * or "Servlet.name"; its protection also covers every name it is the
 * start of, so a protected directory protects the files in it.
 */
public class AccessConfiguration {
    private RegexpPool config = new RegexpPool();

    public synchronized void addConfig(String name, HttpAuthentication authn,
				       String aclName) {
	// The trailing '*' makes the entry cover every name starting with this one. Adding the same
	// name again replaces it.
	config.replace(name + "*", new ProtectionAttributes(name, authn, aclName));
    }

    public synchronized void deleteConfig(String name) {
	// The key is rebuilt with the same '*', so pass the name as it was added.
	config.delete(name + "*");
    }

    /**
     * The protection of a resource, or null if it is not protected.
     */
    public synchronized ProtectionAttributes getConfig(String name) {
	return (ProtectionAttributes) config.match(name);
    }
}
