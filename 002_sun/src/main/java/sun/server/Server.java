package sun.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;

import sun.security.ssl.CertChain;
import sun.security.ssl.SSLServerSocket;
import sun.server.misc.Queue;
import sun.server.misc.QueueEmptyException;
import sun.server.misc.QueueFullException;

/**
 * Abstract server class. A specific server consists of a server subclass,
 * and corresponding ServerHandler subclass. The Server instance is
 * responsible for setting up a ServerSocket, and
 * allocating handler threads from a pool of threads. The objective here
 * is to reduce overhead associated with dynamic thread creation and destruction.
 * The ServerHandler instances are responsible for accepting sockets
 * from the Server, and actually running the protocol.
 * All communication between the Server and ServerHandler instances is
 * synchronized.<p>
 * Server summary:
 * <ul>
 * <li>specific server class extends Server
 * <li>corresponding handler class extends ServerHandler
 * <li>protocol implemented in server handler
 * <li>server creates ServerSocket
 * <li>server creates/destroys handler threads based on local parameters
 * </ul>
 */

public abstract class Server implements Runnable {

  /**
   * Construct a new Server with specified ServerParameters.
   */
  protected Server (ServerParameters parameters) {
    params = parameters;
  }

  /**
   * Construct a new Server instance with default ServerParameters.
   */
  protected Server () {
    this(new ServerParameters());
  }

  /**
   * Run the server.
   */
  public void run() {
    // copy parameters
    minThreads = params.getMinThreads();
    maxThreads = params.getMaxThreads();
    // The parameter is in seconds and the field is in milliseconds, so 60 becomes 60000. The int
    // product overflows for values above about 2147483 seconds.
    timeout = params.getTimeout() * 1000;
    port = params.getPort();
    // The queue holds at most maxThreads sockets. The server loop hands over a socket only after
    // claiming an idle handler, which keeps the queue from filling.
    connections = new Queue(maxThreads);
    handlers =
      new ThreadGroup("Server-" + params.getName());
    // allocate initial threads
    for (int i = 0; i < minThreads; i ++) {
      // Each handler counts itself in avail only once it reaches getConnection(). That is why the
      // wait further down compares avail against total.
      new Thread(handlers, createHandler()).start();
      total ++;
    }
    ServerSocket ss = null;
    // create server socket
    try {
      String transport = params.getTransport();
      int backlog = params.getBacklog();
      if (transport.equals("tcp"))
	ss = new ServerSocket(port, backlog);
      else if (transport.equals("ssl")) {
	Key key = params.getPrivateKey();
	CertChain chain = params.getCertChain();
	// fatal() exits the process, so the constructor below is never reached with a null key or
	// chain.
	if (key == null || chain == null)
	  fatal("No keying data, can't run SSL");
	ss = new SSLServerSocket(port, backlog, chain, key);
      } else {
	throw new IOException("unrecognized transport -- " +
			      transport);
      }
    } catch (Exception e) {
      fatal("Server.run()", e);
      return;
    }
    // change group and user if desired
    if (useNative) {
      String group = params.getGroup();
      try {
	if (group != null && !setGroup(group)) {
	  error("Could not change group to " + group);
	}
      } catch (IllegalArgumentException e) {
	error("Invalid group: " + group, e);
      }
      String user = params.getUser();
      try {
	if (user != null && !setUser(user)) {
	  fatal("Could not change user to " + user);
	}
      } catch (IllegalArgumentException e) {
	fatal("Invalid user: " + user, e);
      }
    }
    // wait until all initial handler threads are ready
    synchronized (this) {
      // This blocks until every initial handler is waiting for work, so the first accepted socket
      // always finds a handler.
      while (avail < total) {
	try { wait(); } catch (InterruptedException e) { }
      }
    }
    // server loop
    for (;;) {
      Socket s = null;
      synchronized (this) {
	// check shutdown
	if (shutdown)
	  break;
	// update parameters
	minThreads = params.getMinThreads();
	maxThreads = params.getMaxThreads();
	timeout = params.getTimeout() * 1000;
	while (!shutdown) {
	  // Claiming an idle handler before accept() ensures a queued socket always has a thread to
	  // take it.
	  if (avail > 0) {
	    avail --;
	    break;
	  }
	  // A new thread is started only while under maxThreads. The wait below is woken by that
	  // thread's notify() in getConnection().
	  if (total < maxThreads) {
	    new Thread(handlers, createHandler()).start();
	    total ++;
	  }
	  // This is also woken by shutdown(). If shutdown happens at maxThreads with no idle handler,
	  // only a handler freeing up ends the wait.
	  try { wait(); } catch (InterruptedException e) { }
	}
	if (shutdown)
	  break;
      }
      try {
	// shutdown() opens a throwaway connection so this accept() returns. The loop then sees the
	// flag and exits.
	s = ss.accept();
	putConnection(s);
      } catch (IOException e) {
	error("Server.run() putConnection", e);
	// no socket was handed on, so the claimed idle handler is free again
	synchronized (this) {
	  avail ++;
	}
	if (s != null)
	  try { s.close(); } catch (IOException e2) {
	    error("Server.run() close conn", e);
	  }
      }
    }
    try { ss.close(); } catch (IOException e) {
      error("Server.run()", e);
    }
    // wait for grace period while all threads are finished
    long grace = params.getGrace() * 1000;
    long t1 = System.currentTimeMillis();
    long t2 = 0;
    synchronized (this) {
      // This waits at most the grace period, measured from t1, for busy handlers to return to
      // idle. Idle handlers keep waiting on the queue afterwards.
      while (avail < total && t2 < grace) {
	// The wait is only for the time left, so spurious wakeups do not lengthen the total. If grace
	// is 0 the loop body never runs.
	try { wait(grace - t2); } catch (InterruptedException e) { }
	t2 = System.currentTimeMillis() - t1;
      }
    }
  }

  /**
   * put connection -- server thread side
   */
  protected void putConnection (Socket s) {
    try {
      synchronized (connections) {
	// A full queue ends the whole process through fatal().
	connections.add(s);
	connections.notify();
      }
    } catch (QueueFullException e) {
      fatal("Server.putConnection()", e);
    }
  }

  /**
   * get connection -- handler thread side
   */
  protected Socket getConnection () {
    long t1, t2, to;
    synchronized (this) {
      // update timeout
      to = timeout;
      // increment available handler threads
      avail ++;
      notify();	// wake up the server loop waiting for a free handler
    }
    for (;;) {
      // wait for a connection
      t1 = System.currentTimeMillis();
      t2 = 0;
      synchronized (connections) {
	// Waits keep restarting with the remaining time until a socket arrives or the timeout passes.
	// A timeout of 0 skips waiting, so the handler goes straight to the retire check.
	while (connections.empty() && t2 < to) {
	  try { connections.wait(to - t2); } catch (InterruptedException e) { }
	  t2 = System.currentTimeMillis() - t1;
	}
	try {
	  // got connection
	  return (Socket)connections.remove();
	} catch (QueueEmptyException e) { }
      }
      // timed out, vote for death unless at minimum thread level
      synchronized (this) {
	// A retiring handler must drop both counts. It is currently counted as idle, and it will no
	// longer exist.
	if (total > minThreads && avail > 0) {
	  total --;
	  avail --;
	  return null;
	} else
	  to = timeout;
      }
    }
  }

  /**
   * Create a specific server handler instance. This is called whenever
   * the server needs more handler threads.
   * @return a server handler instance, or a subclass thereof.
   */
  protected abstract ServerHandler createHandler ();

  /**
   * Get server parameters. Change these at your own risk.
   * @return the server parameters instance.
   */
  public ServerParameters getServerParameters () {
    return params;
  }

  /**
   * Shut down the server. This method sets the shutdown flag and
   * generates a dummy connection.
   */
  public synchronized void shutdown () {
    shutdown = true;
    try {
      Socket s = new Socket(InetAddress.getLocalHost(), port);
      s.close();
    } catch (IOException e) {
      error("Server.shutdown()", e);
    }
  }

  /**
   * Predicate to determine whether server is in shutdown.
   * @return true if server is in shutdown, false otherwise.
   */
  public synchronized boolean inShutdown () {
    return shutdown;
  }

  /**
   * Print out error and continue.
   * @param message the error message
   */
  public void error (String message) {
    System.err.println("Error: " + message);
  }

  /**
   * Print out error and continue.
   * @param message the error message
   * @param exception the exception information
   */
  public void error (String message, Exception exception) {
    System.err.println("Error: " + message);
    exception.printStackTrace();
  }

  /**
   * Print out error and exit.
   * @param message the error message
   */
  public void fatal (String message) {
    System.err.println("Fatal error: " + message);
    System.exit(1);
  }

  /**
   * Print out error and exit.
   * @param message the error message
   * @param exception the exception information
   */
  public void fatal (String message, Exception exception) {
    System.err.println("Fatal error: " + message);
    exception.printStackTrace();
    System.exit(1);
  }

  // the idle connections
  protected Queue connections;

  // the handler group
  protected ThreadGroup handlers;

  // the minimum thread count
  protected int minThreads;

  // the maximum thread count
  protected int maxThreads;

  // the timeout, in milliseconds
  protected long timeout;

  // the server port
  protected int port;

  // the available handler count
  protected int avail;

  // the total handler count
  protected int total;

  // the shutdown flag
  protected boolean shutdown;

  // the server parameters
  protected ServerParameters params;

  // the Java/native flag
  protected static boolean useNative = false;

  // the native methods are optional
  static {
    String os = System.getProperty("os.name");
    // Native user and group switching is enabled only when libserver loads, which is outside
    // Windows and "macos". On Windows NT a library is loaded, but useNative stays false.
    if (os.startsWith("Windows ") || os.equals("macos")) {
      if (os.equals("Windows NT")) {
	// load the library directly
	try {
	  System.loadLibrary("jeeves");
	} catch (UnsatisfiedLinkError e) {
	  System.out.println("Cannot load jeeves.dll");
	}
      }
    } else {
      // UNIX, load libserver.so
      try {
	System.loadLibrary("server");
	useNative = true;
      } catch (UnsatisfiedLinkError e) {
      }
    }
  }

  // set user in native method
  protected static native boolean setUser (String user);

  // set group in native method
  protected static native boolean setGroup (String group);

  // wait for Jeeves event
  public native void waitJeevesEvent ();

}
