package sun.server.http.security;

/**
 * How one protected resource is guarded: the authentication scheme
 * and the name of its ACL.
 */
public class ProtectionAttributes {
    /**
     * The resource as given to addConfig, without the trailing '*'.
     */
    public String name;
    public HttpAuthentication authn;
    public String aclName;

    public ProtectionAttributes(String name, HttpAuthentication authn,
				String aclName) {
	this.name = name;
	this.authn = authn;
	this.aclName = aclName;
    }
}
