package sun.server;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Describes where a service takes its connections from. The property
 * "sun.server.EndpointDescriptor" names the descriptor class; the other
 * properties, keyed by that class name, configure it.
 */
public abstract class EndpointDescriptor {

    protected Properties properties;

    /**
     * Creates the descriptor named by the properties and hands it the
     * properties; each critical key must be given.
     */
    public static EndpointDescriptor fromProperties(Properties props)
	throws ConfigurationException
    {
	// When the key is missing, Class.forName(null) throws, and the failure is reported as "Cannot
	// create endpoint null".
	String className = props.getProperty("sun.server.EndpointDescriptor");
	EndpointDescriptor descriptor;
	try {
	    // The class needs a public constructor with no arguments.
	    descriptor = (EndpointDescriptor) Class.forName(className).newInstance();
	} catch (Exception e) {
	    throw new ConfigurationException("Cannot create endpoint " +
					     className + ": " + e);
	}

	Enumeration keys = descriptor.getCriticalKeys().elements();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    // Only presence is checked, and a default does not count for a critical key.
	    if (props.getProperty(key) == null)
		throw new ConfigurationException(key + " not set");
	}
	// The properties object itself is kept, so later changes to it are seen by getProperty.
	descriptor.properties = props;
	return descriptor;
    }

    /**
     * The keys that must be given.
     */
    public Vector getCriticalKeys() {
	return new Vector();
    }

    /**
     * All keys the descriptor reads.
     */
    public Vector getDescriptorKeys() {
	return getCriticalKeys();
    }

    /**
     * The value a key takes when it is not given, or null.
     */
    public Object getDefault(Object key) {
	return null;
    }

    /**
     * The value of a descriptor key, or its default.
     */
    protected String getProperty(String key) {
	String value = properties.getProperty(key);
	if (value == null)
	    value = (String) getDefault(key);
	return value;
    }
}
