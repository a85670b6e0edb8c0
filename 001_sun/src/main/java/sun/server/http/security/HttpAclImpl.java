package sun.server.http.security;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import sun.security.acl.AclImpl;
import sun.security.acl.PermissionImpl;
import sun.security.acl.PrincipalImpl;
import sun.server.http.HttpRequest;
import sun.server.misc.RegexpPool;
import sun.server.util.TraceLog;

/**
 * The ACL of protected resources: HTTP methods granted to users and
 * groups, and the hosts requests may come from ("AllowedHosts"; none
 * given means any host).  A host may start or end with '*'.
 */
public class HttpAclImpl extends AclImpl {
    /**
     * hosts keeps entries as given, for toString. hostPool holds them lower-cased for matching.
     */
    private Vector hosts = new Vector();
    private RegexpPool hostPool = new RegexpPool();
    private TraceLog eventLog;

    public HttpAclImpl(Principal owner, String name, Properties props,
		       TraceLog eventLog) {
	super(owner, name);
	this.eventLog = eventLog;
    }

    public void addHost(String host) {
	host = host.trim();
	hosts.addElement(host);
	// Stored lower-cased, then matched against the lower-cased host name or the plain address.
	hostPool.replace(host.toLowerCase(), host);
    }

    /**
     * True if the authenticated user of the request may use its method,
     * from its host.
     */
    public boolean checkPermission(HttpRequest req) {
	// An empty host list allows any host. Otherwise the host name or the address must match an
	// entry.
	if (hosts.size() > 0
	    && hostPool.match(req.getRemoteHost().toLowerCase()) == null
	    && hostPool.match(req.getRemoteAddr()) == null) {
	    eventLog.write(2, "host " + req.getRemoteHost() + " not allowed by " + getName());
	    return false;
	}
	// The permission checked is the method name, such as GET.
	return checkPermission(new PrincipalImpl(req.getRemoteUser()),
			       new PermissionImpl(req.getMethod()));
    }

    /**
     * The ACL in its file form: one entry a line, then the hosts.
     */
    public String toString() {
	StringBuffer s = new StringBuffer(super.toString());
	// The host line is written only when hosts were added, comma separated, e.g.
	// AllowedHosts=a.com,*.b.org.
	if (hosts.size() > 0) {
	    s.append("AllowedHosts=");
	    for (Enumeration e = hosts.elements(); e.hasMoreElements(); ) {
		s.append(e.nextElement());
		if (e.hasMoreElements())
		    s.append(",");
	    }
	    s.append("\n");
	}
	return s.toString();
    }
}
