package sun.server.realm;

import java.security.Principal;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;

import sun.security.acl.AclEntryImpl;

/**
 * Host/user/group permissions in ACL entries for Java WebServer. Overrides
 * methods to specify Host principal type in ACL.
 *
 * @see java.security.acl.AclEntry
 */
public class HostAclEntryImpl extends AclEntryImpl {
    /**
     * Constructor to specify the specified principal.
     * @param user the principal for which neg & perms will be granted/denied
     * @see java.security.acl.AclEntry
     */
    public HostAclEntryImpl(Principal user) {
        super(user);
    }
    /**
     * Returns a string representation of this ACL entry.
     * Precede with "+" or "-".
     */
    public String toString() {
        // A negative host entry looks like "-Host.<name>=" followed by its permissions separated
        // by commas.
        StringBuffer acl_entry = new StringBuffer();
        boolean negative = isNegative();
        Principal p = getPrincipal();
        if (negative) acl_entry.append("-");
        else acl_entry.append("+");
        // Group is tested first, so a principal that is both a Group and a Host is labelled as a
        // group. Anything else counts as a user.
        if (p instanceof Group) acl_entry.append("Group.");
        else if (p instanceof Host) acl_entry.append("Host.");
        else acl_entry.append("User.");
        acl_entry.append(p+"=");
        for (Enumeration e = permissions(); e.hasMoreElements(); ){
            Permission perm = (Permission)e.nextElement();
            acl_entry.append(perm);
            if (e.hasMoreElements())
                acl_entry.append(",");
        }
        return new String(acl_entry);
    }
}
