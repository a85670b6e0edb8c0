package sun.server;

/**
 * Thrown when a service's configuration cannot be used, for instance
 * when its endpoint cannot be created.
 */
public class ConfigurationException extends Exception {
    /**
     * The message says which part of the configuration cannot be used.
     */
    public ConfigurationException(String s) {
	super(s);
    }
}
