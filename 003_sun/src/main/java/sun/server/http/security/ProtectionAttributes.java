/*
 * Per-pattern record of authenticator and ACL name; found ignores the matched string and returns
 * this record.
 */
package sun.server.http.security;

import sun.server.misc.RegexpTarget;

public class ProtectionAttributes implements RegexpTarget {
    public String name;
    public AuthBase authn;
    public String aclName;

    public ProtectionAttributes(String name, AuthBase authn,
				String acl) 
    {
	this.name = name;
	this.authn = authn;
	this.aclName = acl;
    }

    public Object found(String str) {
	return this;
    }
}
