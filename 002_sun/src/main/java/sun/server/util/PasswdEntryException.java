/*
 * Checked exception type declared by PasswordApplet.createUser; it carries no extra data.
 */
package sun.server.util;

public class PasswdEntryException extends Exception {}
