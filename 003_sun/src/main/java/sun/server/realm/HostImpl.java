package sun.server.realm;

import sun.security.acl.PrincipalImpl;

/**
 * Host principal for Java WebServer.  Implements Host as PrincipalImpl.
 *
 * @see java.security.acl.Acl
 * @see java.security.Principal
 * @see java.security.Identity
 * @see sun.server.realm.User
 */
public class HostImpl extends PrincipalImpl implements Host {
    /**
     * Implement Host as Principal of an Acl.
     * @param name the hostname.
     */
    public HostImpl(String name) {
        super(name);
        // "a.b.c" gives "b.c". "b.c" has only one dot, so it gives null, as does a name with no
        // dot.
        int i;
        // the domain is everything after the second-to-last dot
        if ((i = name.lastIndexOf('.')) == -1) domainName = null;
        else if ((i = name.lastIndexOf('.', i - 1)) == -1) domainName = null;
        else domainName = name.substring(i+1);
    }
    /**
     * Get the domain name portion of this host.
     */
    public String getDomainName() {
        return this.domainName;
    }
    /**
     * Checks whether this host has the same name as the given host.
     */
    public boolean equals(Host host) {
        // An exact, case-sensitive name match. This overloads equals(Host) and does not override
        // equals(Object).
        String name = host.getName();
        if (getName().equals(name)) return true;
        return false;
    }
    /**
     * Checks whether this host is in the same domain as the given host.
     */
    public boolean isSameDomain(Host host) {
        // A host with no domain matches no other host, not even one with the same name.
        if (domainName == null) return false;
        return domainName.equals(host.getDomainName());
    }
    private String domainName;
}
