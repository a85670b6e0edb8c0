package sun.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

/**
 * A plain TCP endpoint: the service accepts its connections on a
 * server socket bound to a port of this host.
 */
public class ConnectionEndpoint extends EndpointDescriptor {

    public static final String portPropName = "sun.server.ConnectionEndpoint.port";
    public static final String backlogPropName = "sun.server.ConnectionEndpoint.backlog";
    private static final String DEFAULT_BACKLOG = "50";

    public int getPort() {
	// The port is a critical key, so it is always given, but text that is not a number throws
	// NumberFormatException.
	return Integer.parseInt(getProperty(portPropName));
    }

    public int getBacklog() {
	// When no backlog is given, getDefault supplies "50".
	return Integer.parseInt(getProperty(backlogPropName));
    }

    /**
     * Creates the server socket of the given service.
     */
    public ServerSocket getServerSocket(Service service)
	throws IOException, ConfigurationException
    {
	return getServerSocket("*", getPort(), getBacklog(),
			       service.getConfiguration());
    }

    /**
     * Creates a server socket on all addresses ("*") of this host.
     */
    protected ServerSocket getServerSocket(String hostIP, int port,
					   int queueSize,
					   ServiceConfiguration config)
	throws IOException, ConfigurationException
    {
	// Port 0 lets the system pick a free port, and a queue size of 0 or less gives the JDK's
	// default backlog.
	return new ServerSocket(port, queueSize);
    }

    public Vector getCriticalKeys() {
	Vector v = new Vector();
	v.addElement(portPropName);
	return v;
    }

    public Vector getDescriptorKeys() {
	// getCriticalKeys builds a new Vector on each call, so adding to it changes no other list.
	Vector v = getCriticalKeys();
	v.addElement(backlogPropName);
	return v;
    }

    public Object getDefault(Object key) {
	if (backlogPropName.equals(key))
	    return DEFAULT_BACKLOG;
	return super.getDefault(key);
    }
}
