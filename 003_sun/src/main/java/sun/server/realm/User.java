package sun.server.realm;

import java.security.Principal;

/**
 * Users may have Access Control Lists which restrict what documents
 * they may read, what applets may be loaded, etc.  Users belong to
 * one of these realms.  Users have a part of their "security
 * context" which denotes how they were authenticated.
 */
public interface User extends Principal {

	/** Note that a set of {realm,user name} identifies users uniquely */
	Realm getRealm();

	/**
	 * Returns the info used for authentication of this user.
	 * What that info is varies based on the type of realm.
	 *
	 * @return any authentication info as recognized by
	 *	the realm
	 */
	Object getAuthInfo() throws NoSuchUserException;
	/**
	 * Updates the authentication info; what the info is and whether updating it is allowed depend
	 * on the realm.
	 */
	void setAuthInfo(Object info) throws BadRealmException;

	/**
	 * The attributes returned here are standardized, and will
	 * be the common basis for many ACLs.  Most provide security-relevant
	 * information about the user, such as email addresses, location,
	 * or organization membership.
	 *
	 * <P>
	 * It is possible to get a null value for all attributes, if
	 * the realm doesn't provide any of the requested info.
	 * Surplus attributes may also be ignored.  The
	 * call might trigger back-end queries to fill-in missing
	 * profile information.
	 *
	 * <P>
	 * Some attributes may be felt sensitive, permitting checks
	 * to be authorized only for administrative roles.  For
	 * example, a user generally shouldn't know how much other
	 * folks make.
	 *
	 * @param which The names of attributes to retrieve
	 * @return the requested attributes, or nulls
	 */
	Object[] getAttributes(String[] which);

	/**
	 * These attributes represent those described by
	 * {@link #getAttributes}, but allow updating of some
	 * of the attributes.  Read-only attributes may be
	 * ignored.  Missing attributes may be accepted and used
	 * to provide more information.  This call may trigger
	 * back-end transactions to supply the information, or
	 * to manually wake up administrators.
	 *
	 * <P>
	 * Thus it's reasonable for GUI tools to only permit changes
	 * to a realm's most basic (user-controlled) attributes,
	 * but rely on various back end processes to update changes.
	 *
	 * @param name The names of attributes to set
	 * @param values The values of attributes
	 */
	void setAttributes(String[] name, Object[] values);
}
