package sun.server.http;

/**
 * AccessConfigurationException is used to indicate the requested access
 * ACL configuration is not acceptable.
 */
public class AccessConfigurationException extends Exception
{
    /**
     * Constructs an AccessConfigurationException with the specified message.
     */
    public AccessConfigurationException(String msg) {
	// Carries only the message text and no cause.
	super(msg);
    }
}
