package sun.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import sun.server.log.Log;
import sun.server.util.FormattedDate;

/**
 *
 * Abstract superclass of server Services.
 *
 * @see ServiceParameters
 * @see ServiceHandler
 */
public abstract class Service
    implements Runnable
{
    protected String serviceRoot;
    
    /** 
     * @exclude 
     */
    protected ThreadGroup handlers;
    
    /** 
     * @exclude 
     */
    protected int minThreads;	// Minimum number of running threads
    
    /** 
     * @exclude 
     */
    protected int maxThreads;	// Maximum number of threads to create
    
    /** 
     * @exclude 
     */
    protected long timeout;
    /** 
     * @exclude 
     */
    protected int port;		// Port connections arrive on

    /** 
     * @exclude 
     */
    protected int avail;        // Number of handlers currently available
    
    /** 
     * @exclude 
     */
    protected int total;        // Number of handler threads

    // for use in run()
    /** 
     * @exclude 
     */
    protected boolean shutdown = false;
    
    /** 
     * @exclude 
     */
    protected boolean shutdownComplete = false;
    
    /** 
     * @exclude 
     */
    protected ServiceParameters params;
    
    /** 
     * @exclude 
     */ 
    protected static boolean useNative;

    protected ServiceConfiguration serviceConfig;

    /** Constructs a Service with the specified ServiceParameters.
     *
     * @param params The parameters
     * @see ServiceParameters
     */
    protected Service(ServiceParameters params) 
    {
	if (params == null)
	    params = new ServiceParameters(this);

	this.params = params;
	if (params.service == null)
	    params.setService(this);
    }

    protected Service() {
	this(null);
    }

    protected abstract void init(ServiceConfiguration config);

    /**
     * Initializes the Service.
     */
    protected void init()
    {
	shutdownComplete = false;
	shutdown = false;
	avail = 0;
	total = 0;
    }

    /**
     * @exclude 
     */
    private ServerSocket serverSocket;

    /** Binds the server socket.
     * @exclude 
     */
    void bindSocket() throws BindException
    {
	try {

	    EndpointDescriptor endpointDescriptor =
		params.getEndpointDescriptor();
	    if (endpointDescriptor instanceof ConnectionEndpoint) {
		ConnectionEndpoint connEndpoint =
		    (ConnectionEndpoint) endpointDescriptor;
		port = connEndpoint.getPort();
		serverSocket = connEndpoint.getServerSocket(this);

		// The parameter is in seconds; 30 gives a 30000 ms accept timeout, which wakes blocked
		// handlers so they can check for exit.
		try {
		    // set the timeout in milliseconds.
		    serverSocket.setSoTimeout(params.getTimeout() * 1000);
		} catch (SocketException se) {
		    // Ignore -- can't get a timeout.
		}
	    } else {
		throw new IOException("Unsupported endpoint: " +
				      endpointDescriptor);
	    }
	} catch (BindException be) {
	    String errorMesgPre = "";
	    String errorMesg;
	    // Only the exact message text gets the friendlier port hint; any other bind failure
	    // reports its own message.
	    if ( be.getMessage().equals("Address already in use"))  {
		errorMesg =
		    "\n    Port " + port + " is already in use. "
		    + "Configure the service to use another port.\n";
	    } else {
		errorMesg = be.getMessage();
	    }
	    error("Cannot start: "+ errorMesg);
	    shutdownComplete = true;
	    // A BindException is rethrown so the caller can react; other failures are only logged,
	    // leaving serverSocket unset.
	    throw be;
	} catch (IOException ioe) {
	    error("Cannot start: " + ioe.getMessage(), ioe);
	    shutdownComplete = true;
	} catch (Exception e) {
	    error("Cannot start", e);
	    shutdownComplete = true;
	}
    }
    
    /**
     * The server thread method.
     */
    public void run()
    {
	// make sure we have a bound socket
	if (serverSocket == null) {
	    // bindSocket() must have run and succeeded first; a failed bind leaves serverSocket null
	    // and shutdownComplete true.
	    throw new IllegalStateException("Must bind first");
	}

	minThreads = params.getMinThreads();
	maxThreads = params.getMaxThreads();

	// port # is needed for shutdown
	port = params.getPort();

	Thread handler;
	handlers = new ThreadGroup(new StringBuffer("Service-")
				   .append(params.getName()).toString());

	// Start minimum number threads
	for (int i=0; i < minThreads; ++i) {
	    // Handlers started here are counted in total; getConnection() may add more, up to
	    // maxThreads.
	    handler = new Thread(handlers, createHandler());

	    handler.start(); // This should cause the run to be called
	    total++;
	}

	// Holds the monitor only while waiting; wait() releases it so handlers can call notifyExit()
	// and shutdown() can set the flag.
	synchronized (this) {
	    // Wait for notification for shutdown
	    while (! shutdown) {
		try {
		    wait();
		} catch (InterruptedException ie) {}
	    }
	    // wait for threads to finish...
	    long grace = params.getGrace() * 1000;
	    long start = System.currentTimeMillis();
	    long elapsed = 0;

	    // Waits at most the grace period for handlers to exit. With a grace of 5, the limit is
	    // 5000 ms, after which the socket is closed even if handlers remain.
	    while ( total > 0 && elapsed < grace ) {
		try {
		    wait(grace - elapsed);
		} catch (InterruptedException ie) {}
		// Elapsed time is measured from start so that spurious wakeups and notifications from each
		// exiting handler do not extend the total wait.
		elapsed = System.currentTimeMillis() - start;
	    }
	    // Clears the flag so a later init() and run() can reuse this Service.
	    shutdown = false;
	    shutdownComplete = true;
	    try {
		serverSocket.close();
	    } catch (IOException ioe) {
		Log.getErrorLog().write("Service.run(): ServerSocket.close(): "
					+ ioe);
	    }
	}
    }

    /**
     * Create the ServiceHandler for this Service.
     * @see ServiceHandler
     */
    protected abstract ServiceHandler createHandler();

    private synchronized void checkHandlerExit() {
	int minThreads = params.getMinThreads();
	if (shutdown || total > minThreads) {
	    // end thread
	    notifyExit();
	}
    }

    /**
     * Ends the calling handler if the service is shutting down, or if there are more handlers than
     * the minimum and this one has waited longer than the timeout since it became available.
     */
    private synchronized void checkHandlerExit(long startTime) {
	long timeout = params.getTimeout() * 1000;
	long currentTime = FormattedDate.getTime();

	int minThreads = params.getMinThreads();

	if (shutdown ||
            (total > minThreads && (currentTime - startTime) > timeout)) {
            // end thread
	    notifyExit();
	}
    }

    Socket getConnection()
	throws IOException
    {
	long currentTime;
	Socket conn;
	boolean makeAnother;

	notifyAvailable();
	currentTime = FormattedDate.getTime();

	// Only one handler at a time blocks in accept(); the others queue on the socket's monitor.
	synchronized(serverSocket) {
            while (true) {
		checkHandlerExit(currentTime);
		try {
		    conn = serverSocket.accept();
		    break;

		} catch (InterruptedIOException iioe) {
		    // An accept timeout reaches here; the handler exits on shutdown or surplus, otherwise
		    // it restarts its idle clock and tries again.
		    checkHandlerExit();
		    currentTime = FormattedDate.getTime();
		}
	    }
	}


	// When the last idle handler takes a connection, a new one is started so that a handler is
	// still waiting in accept(), within maxThreads.
	makeAnother = notifyUnavailable();

	// must call new Thread here
	if (makeAnother) {
	    new Thread(handlers, createHandler()).start();
	}

	return conn;
    }

    private synchronized void notifyAvailable()
    {
	++avail;
    }

    // Returns true if we should add an extra thread; must be done by
    // caller
    private synchronized boolean notifyUnavailable()
    {
	boolean result = false;

	--avail;
	// total is raised here, under the lock, before the thread starts, so concurrent calls cannot
	// exceed maxThreads.
	if (avail == 0) {
	    maxThreads = params.getMaxThreads();
	    if (total < maxThreads) {
		result = true;
		++total;
	    }
	}
	return result;
    }

    /**
     * Must be called from the exiting handler's own thread, since it stops the current thread. It
     * is reached only while the handler is counted as available, which is why avail is decremented
     * too.
     */
    synchronized void notifyExit()
    {
	--total;
	--avail;
	// notify server that we're dying
	notify();
	Thread.currentThread().stop();
    }

    // Accessor functions
    public ServiceParameters getServiceParameters()
    {
	return params;
    }

    /**
     * Shuts down the Service.
     */
    protected synchronized void shutdown()
    {
	shutdown = true;
	shutdownComplete = false;

	// connect to our own port to release a handler blocked in accept()
	try {
		// A throwaway connection to our own port unblocks a handler waiting in accept(), so it
		// sees the shutdown flag without waiting for the timeout.
		new Socket(InetAddress.getLocalHost(), port).close();
	} catch (IOException ioe) {
		Log.getErrorLog().write("Service.shutdown(): Socket.close(): "
					+ ioe);
	}
	notify();
    }

    public synchronized boolean inShutdown()
    {
	return shutdown;
    }

    public synchronized boolean isShutdownComplete()
    {
	return shutdownComplete;
    }

    protected void error(String s)
    {
	printError("error", s);
    }

    protected void error(String s, Exception e)
    {
	printError("error", s);
	e.printStackTrace();
    }

    /** exits immediately with status 1 
     * @exclude
     */
    protected void fatal(String s)
    {
	printError("fatal error", s);
	System.exit(1);
    }

    /** exits immediately with status 1
     * @exclude
     */
    protected void fatal(String s, Exception e)
    {
	printError("fatal error", s);
	e.printStackTrace();
	System.exit(1);
    }

    private void printError(String type, String s)
    {
	String name = params.getName();
	StringBuffer buf = new StringBuffer("Java Server ")
	    .append(type);
	// The name "unknown" is left out of the message.
	if (name.equals("unknown"))
	    buf.append(": ");
	else
	    buf.append(" in ")
		.append(name)
		.append(": ");
	buf.append(s);

	System.err.println(buf);
    }
    
    protected ServiceConfiguration getConfiguration() {
        return serviceConfig;
    }

    public String getServiceRoot() {
        return serviceRoot;
    }
    private static final boolean debugging = false;

    private static final void debug(String str) {
    }

    public native void waitJeevesEvent();
}
