package sun.server.realm;

import java.security.Principal;

/**
 * Host as a Principal for Java WebServer. Methods to check domain name, and
 * test for equality with host.
 *
 * @see java.security.Principal
 * @see java.security.Identity
 * @see java.security.acl.Acl
 */
public interface Host extends Principal {
    /**
     * Get the domain name portion of this host.
     */
    String getDomainName();
    /**
     * Checks whether this host has the same name as the given host.
     */
    boolean equals(Host host);
    /**
     * Checks whether this host is in the same domain as the given host.
     */
    boolean isSameDomain(Host host);
}
