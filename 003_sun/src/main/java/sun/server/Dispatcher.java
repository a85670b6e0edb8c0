/*
 * Runs a servlet loaded from a codebase URL on a daemon thread of its own, and forwards every
 * Servlet call to that thread. Each public method hands its call to postEvent. postEvent waits for
 * the single event slot to be free, fills it, and blocks until run has executed the call and
 * stored its result or exception. The constructor posts LOAD first, so the servlet is set before
 * any later call. Exceptions from the servlet thread are rethrown to the caller, wrapped in a
 * ServletException unless they already are one or an IOException.
 */
package sun.server;

import java.io.IOException;
import java.net.URL;
import java.servlet.Servlet;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.ServletRequest;
import java.servlet.ServletResponse;

/**
 * A servlet loaded from a codebase URL. Its class is loaded through the
 * service's security manager, and each of its methods runs on a thread of
 * its own in a ServletThreadGroup, one call at a time.
 */
class Dispatcher implements Servlet, Runnable {
    private Servlet servlet;

    private static final int NONE = -1;
    private static final int LOAD = 0;
    private static final int INIT = 1;
    private static final int CONFIG = 2;
    private static final int REQUEST = 3;
    private static final int INFO = 4;
    private static final int DESTROY = 5;

    /**
     * A single event slot shared by both threads under this object's lock; NONE means it is free.
     */
    private int event = NONE;
    private boolean done;
    private Object param1, param2, result;
    private Exception ex;

    Dispatcher(String code, String codebase) throws Exception {
	String name = "servlet-" + code;
	Thread t = new Thread(new ServletThreadGroup("group " + name), this, "thread " + name);
	t.setDaemon(true);
	t.start();
	postEvent(LOAD, code, codebase);
    }

    public void init(ServletConfig config) throws ServletException {
	try {
	    postEvent(INIT, config, null);
	} catch (ServletException e) {
	    throw e;
	} catch (Exception e) {
	    throw new ServletException(e.toString());
	}
    }

    public ServletConfig getServletConfig() {
	try {
	    return (ServletConfig) postEvent(CONFIG, null, null);
	} catch (Exception e) {
	    return null;
	}
    }

    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException {
	try {
	    postEvent(REQUEST, req, res);
	} catch (ServletException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new ServletException(e.toString());
	}
    }

    public String getServletInfo() {
	try {
	    return (String) postEvent(INFO, null, null);
	} catch (Exception e) {
	    return null;
	}
    }

    public void destroy() {
	try {
	    postEvent(DESTROY, null, null);
	} catch (Exception e) {
	}
    }

    /**
     * Hands an event to the servlet thread and waits until it is handled.
     */
    private synchronized Object postEvent(int e, Object p1, Object p2) throws Exception {
	// Waits until the previous caller has taken its result and freed the slot.
	while (event != NONE)
	    wait();
	event = e;
	param1 = p1;
	param2 = p2;
	done = false;
	notifyAll();
	while (!done)
	    wait();
	Object r = result;
	Exception x = ex;
	// The slot is freed only after result and ex are copied, so the next event cannot overwrite
	// them first.
	event = NONE;
	notifyAll();
	if (x != null)
	    throw x;
	return r;
    }

    public void run() {
	while (true) {
	    int e;
	    synchronized (this) {
		// done stays true until the poster frees the slot, which keeps the same event from being
		// run twice.
		while (event == NONE || done) {
		    try {
			wait();
		    } catch (InterruptedException ie) {
			return;
		    }
		}
		e = event;
	    }
	    Object r = null;
	    Exception x = null;
	    try {
		switch (e) {
		case LOAD:
		    ClassLoader loader = ((ServiceSecurity) System.getSecurityManager())
			.getClassLoader(new URL((String) param2));
		    // For LOAD, param1 holds the class name and param2 the codebase, as the constructor
		    // posted them.
		    servlet = (Servlet) loader.loadClass((String) param1).newInstance();
		    break;
		case INIT:
		    servlet.init((ServletConfig) param1);
		    break;
		case CONFIG:
		    r = servlet.getServletConfig();
		    break;
		case REQUEST:
		    servlet.service((ServletRequest) param1, (ServletResponse) param2);
		    break;
		case INFO:
		    r = servlet.getServletInfo();
		    break;
		case DESTROY:
		    servlet.destroy();
		    break;
		}
	    } catch (Exception ee) {
		x = ee;
	    }
	    synchronized (this) {
		result = r;
		ex = x;
		done = true;
		notifyAll();
	    }
	}
    }
}
