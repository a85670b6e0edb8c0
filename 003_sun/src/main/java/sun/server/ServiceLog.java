/*
 * Builds and maintains one named Log from the properties whose names start with "log." plus the
 * log name. configureLog derives property names from that prefix and the chosen destination,
 * creates the Log class by reflection, and sets its level. It then attaches an output stream:
 * stdout, stderr, a socket, a plain file, a rolling LogOutputStream, or an OutputStream class
 * named by the destination. As an observer of the ServiceConfiguration, it merges in any change
 * that touches its prefix and rebuilds the log.
 */
package sun.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import sun.server.log.Log;
import sun.server.log.LogOutputStream;

import sunw.server.util.ExProperties;

public class ServiceLog implements Observer {

	private String name;
	private String serviceRoot;
	private ExProperties props;

	private String destination;
	private String fileName;
	private String host;
	private int port;

	private Log log;
	private OutputStream logOutput;

	private String logNameProp;
	private String logDestProp;

	private String fileProp;
	private String rolloverProp;
	private String bufferProp;
	private String hostProp;
	private String portProp;
	private String classProp;
	private String levelProp;
	private String optionsProp;
	private String destProp;
	private String flushProp;

	public ServiceLog(String logName,
			  ServiceConfiguration config,
			  String serviceRoot)
	    throws IOException
	{
		this.name = logName;
		this.logNameProp = "log." + getName();
		// Only keys under this log's prefix are copied, and the observer is registered after the
		// first configureLog succeeds, so a constructor that throws leaves no observer behind.
		this.props = config.getMatchingProperties(logNameProp);
		this.serviceRoot = serviceRoot;
		configureLog();
		config.addObserver(this);
	}

	public String getName()
	{
		return name;
	}

	public Log getLog()
	{
		return log;
	}

	/**
	 * A file name exists only for the "file" and "rolling_logfile" destinations.
	 */
	public String getFileName()
	{
		if (destination.equals("rolling_logfile") ||
		    destination.equals("file")) {

		    return fileName;
		} else {
		    return null;
		}
	}

	public String getHost()
	{
		if (destination.equals("socket")) {
		    return host;
		} else {
		    return null;
		}
	}

	public int getPort()
	{
		if (destination.equals("socket")) {
		    return port;
		} else {
		    return -1;
		}
	}

	public void update(Observable obs, Object arg)
	{
		// guard against several threads reconfiguring the log at once
		synchronized (log) {

			ExProperties props = (ExProperties)arg;
			Enumeration names = props.propertyNames();
			boolean contains = false;

			while (names.hasMoreElements()) {
				// Change sets with no key under this log's prefix are ignored; for example, a
				// change to "log.access.level" rebuilds only a log named "access" (or one whose
				// name it starts with).
				if (((String)names.nextElement()).startsWith(logNameProp) == true) {
	                                                contains = true;
					break;
				}
			}
                        if (contains) {
			    this.props.merge(props);
			    try {
				    // The old Log is flushed so buffered lines reach the old output before
				    // configureLog replaces it.
				    log.flush();
				    configureLog();
			    } catch (IOException ioe) {
				    // A failed rebuild is only printed; if it failed after createLogClass, log is
				    // already a new Log that has no output stream set.
				    ioe.printStackTrace(System.err);
			    }
			}
		}
	}

	public void close()
	{
		log.flush();
		log.close();
	}

	private void createSocketLog()
	    throws IOException
	{
		try {
			host = getProperty(hostProp);
			// A missing port, or one equal to -1, throws IOException. Only the socket's output
			// stream is kept.
			port = getIntProperty(portProp);

			logOutput = (new Socket(host, port)).getOutputStream();
		} catch (UnknownHostException uhe) {
			throw new IOException("output hostname not found for log");
		}
	}

	private void createFileLog()
	    throws IOException
	{
		fileName = getProperty(fileProp);
		fileName = resolveFile(fileName);
		// create the parent directory if needed
		File file = new File(new File(fileName).getParent());
		if (!file.exists()) file.mkdirs();

		logOutput = new FileOutputStream(fileName);

	}

	private void createRollingLog()
	    throws IOException
	{
		fileName = getProperty(fileProp);
		fileName = resolveFile(fileName);
		// All three values are required, and -1 counts as unset.
		int rollover = getIntProperty(rolloverProp);
		int buffer = getIntProperty(bufferProp);
		int flush = getIntProperty(flushProp);

		logOutput = new LogOutputStream(new File(fileName),
						rollover,
						buffer,
						flush);
	}

	private void createUserSpecifiedLog()
	    throws IOException
	{

		// assume its a class name
		try {
		    // The class needs a public no-argument constructor; a class that is not an
		    // OutputStream fails with ClassCastException, which is not turned into an IOException.
		    logOutput = (OutputStream) Class.forName(destination).newInstance();
		} catch (ClassNotFoundException cnfe) {
		    throw new IOException("Cannot find destination class " + destination);
		} catch (InstantiationException ie) {
		    throw new IOException("Cannot instantiate destination class " + destination + ": " + ie.getMessage());
		} catch (IllegalAccessException iae) {
		    throw new IOException("Access not allowed to destination class " + destination);
		}
	}

	private void createLogClass(String className)
	    throws IOException
	{
		try {
			log = (Log) Class.forName(className).newInstance();
			int level = props.getProperty(levelProp, -1);
			log.setLevel(level);

			String options = props.getProperty(optionsProp);
			log.setOptions(options);
		} catch (ClassNotFoundException cnfe) {
			throw new IOException("Cannot find log class " + className);
		} catch (InstantiationException ie) {
			throw new IOException("Cannot instantiate log class " + className
					      + ": "
					      + ie.getMessage());
		} catch (IllegalAccessException iae) {
			throw new IOException("Access not allowed to log class "
					      + className);
		}
	}

	protected void configureLog()
	    throws IOException
	{
		// setPropertyNames must run first because the destination and every derived name depend on
		// it. It throws when the destination key is missing, even for a level-0 log.
		setPropertyNames();
		int level = props.getProperty(levelProp, -1);
		createLogClass(getProperty(classProp));
		log.setLevel(level);
		// Level 0 turns output off: the stream is set to null and no destination-specific key is
		// required.
		if (level == 0) {
			log.setOutputStream(null);
			return; 	// if the log won't be used, its ok
					// to leave out other properties
		}

		if (destination.equals("stdout")) {
			logOutput = System.out;
		} else if (destination.equals("stderr")) {
			logOutput = System.err;
		} else if (destination.equals("socket")) {
			createSocketLog();
		} else if (destination.equals("file")) {
			createFileLog();
		} else if (destination.equals("rolling_logfile")) {
			createRollingLog();
		} else {
			// otherwise the destination is taken as a class name
			// and instantiated
			createUserSpecifiedLog();
		}

		log.setOutputStream(logOutput);
	}

	/**
	 * Example: serviceRoot "/srv" and "logs/a.log" give "/srv/logs/a.log"; '/' becomes the
	 * platform separator, so configurations can use forward slashes.
	 */
	private String resolveFile(String fileName)
	{
		File file = new File(fileName);
		if (! file.isAbsolute()) {
			file = new File(serviceRoot,
					fileName.replace('/',
							 File.separatorChar));
		}
		return file.getAbsolutePath();
	}

	private void debug(String txt)
	{
	}

	/**
	 * Common keys take the form "log.<name>.<key>" and destination keys
	 * "log.<name>.<destination>.<key>"; for example, log "access" with destination "file" reads
	 * "log.access.file.filename".
	 */
	private void setPropertyNames() throws IOException {

		this.classProp = this.logNameProp + ".formatclass";
		this.levelProp = this.logNameProp + ".level";
		this.optionsProp = this.logNameProp + ".options";
		this.destProp = this.logNameProp + ".destination";
		this.destination = getProperty(this.destProp);
		this.logDestProp = this.logNameProp + "." + this.destination;

		this.flushProp = this.logDestProp + ".flushtime";
		this.fileProp = this.logDestProp + ".filename";
		this.rolloverProp = this.logDestProp + ".rollover";
		this.bufferProp = this.logDestProp + ".buffer";
		this.hostProp = this.logDestProp + ".host";
		this.portProp = this.logDestProp + ".port";
	}

	/**
	 * A missing key becomes an IOException, so callers treat it as a configuration failure.
	 */
	private String getProperty(String propertyName) throws IOException {
		String property = this.props.getProperty(propertyName);
		if (property == null) {
		    throw new IOException(propertyName + " not set");
		}
		return property;
	}

        private int getIntProperty(String propertyName) throws IOException {
		int property = this.props.getProperty(propertyName, -1);
		// -1 stands for unset here, so an explicit value of -1 is also rejected.
		if (property == -1) {
		    throw new IOException(propertyName + " not set");
		}
		return property;
	}

}
