package sun.server.security;

/**
 *  This is the exception generally thrown when a security manager failure
 *  occurs.
 */
public class ServletSecurityException extends SecurityException {

    /**
     *
     * @param id the message key; the message is read from the system
     * property "security.&lt;id&gt;", defaulting to the key itself.
     */
    ServletSecurityException(String id) {
        // The message is the value of "security.<id>"; when that property is unset, the key itself
        // is the message.
        super( System.getProperty("security." + id, "security." + id ) );
    }

    /**
     *
     * @param id the message key; the message is read from the system
     * property "security.&lt;id&gt;", defaulting to the key itself.
     * @param targ the target appended to the message
     */
    ServletSecurityException(String id, String targ) {
        // With id "exit" and target "3" and no such property, the message is "security.exit: 3".
        super(System.getProperty("security." + id, "security." + id )
	      + ": " + targ );
    }

}
