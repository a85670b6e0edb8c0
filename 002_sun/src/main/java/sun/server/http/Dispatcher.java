/*
 * Runs one servlet on its own thread and turns each Servlet call into an event handed to that
 * thread. The caller's postEvent waits for a free slot, stores the event code and its arguments in
 * fields, and blocks. Meanwhile run loops on getNextEvent, performs the event on the loaded
 * servlet and calls done. postEvent then frees the slot and rethrows any exception the thread
 * stored. The freeSlot and done flags are read and written under the Dispatcher's monitor, so
 * events are handled one at a time.
 */
package sun.server.http;

import java.io.IOException;
import java.net.URL;
import java.servlet.Servlet;
import java.servlet.ServletException;
import java.servlet.ServletRequest;
import java.servlet.ServletResponse;
import java.servlet.ServletStub;

import sun.server.security.ServletClassLoader;

/**
 * Dispatcher is the class that invokes a servlet on an appropriate
 * thread by using thread manipulation methods 
 *
 */
public class Dispatcher implements Servlet, Runnable {
    Servlet servlet;
    Thread servletThread;
    /**
     * True only while no event is pending; it stays false until run starts, so callers block until
     * the thread is up.
     */
    private boolean freeSlot;
    private int event;
    /**
     * Set by done() once the thread has finished the current event; postEvent clears it when
     * posting.
     */
    private boolean done;
    /**
     * Exception from the current event, stored by run and rethrown by postEvent.
     */
    private Exception ex;
    private String code;
    private String codebase;
    private ServletStub stub;
    private ServletRequest nextRequest;
    private ServletResponse nextResponse;
    private String info;

    static final int SERVLET_LOAD = 0;
    static final int SERVLET_INFO = 1;
    static final int SERVLET_INIT = 2;
    static final int SERVLET_REQUEST = 3;
    static final int SERVLET_DESTROY = 4;

    static final String[] eventString = {
	"SERVLET_LOAD",
	"SERVLET_INFO",
	"SERVLET_INIT",
	"SERVLET_REQUEST",
	"SERVLET_DESTROY"
    };

    /**
     * For name "foo" the thread is "thread servlet-foo" in group "group servlet-foo"; the
     * constructor returns only after the servlet class has been loaded and instantiated.
     */
    public Dispatcher(String name, String codebase) throws Exception {
	String sname = new StringBuffer().append("servlet-").
	    append(name).toString();
	servletThread = new Thread(new ServletThreadGroup(
	    new StringBuffer().append("group ").append(sname).toString()),
	    this, new StringBuffer().append("thread ").append(sname)
	    .toString());
	// Must start before load, since postEvent waits for freeSlot, which only run sets.
	servletThread.start();
	load(name,codebase);
    }

    void load(String code, String codebase) throws Exception {
	try {
	    postEvent(SERVLET_LOAD, code, codebase);
	} catch (Exception e){
	    // no servlet to run: end its thread and tell the caller
	    servletThread.interrupt();
	    throw e;
	}
    }

    public String getServletInfo() {
	try {
	    postEvent(SERVLET_INFO, null, null);
	} catch (Exception e) { };
	// If the INFO event failed, its exception is dropped and the previous info, or null, is
	// returned.
	return info;
    }

    public void init(ServletStub stub) throws ServletException {
	// ServletException and RuntimeException reach the caller; any other checked exception from the
	// servlet is dropped and init returns normally.
	try {
	    postEvent(SERVLET_INIT, stub, null);
	} catch (ServletException se) {
	    throw se;
	} catch (RuntimeException re) {
	    throw re;
	} catch (Exception e) { };
    }

    public void service(ServletRequest request, ServletResponse response) 
    throws ServletException, IOException {
	try {
	    postEvent(SERVLET_REQUEST, request, response);
	} catch (ServletException se) {
	    throw se;
	} catch (IOException io) {
	    throw io;
	} catch (RuntimeException re) {
	    throw re;
	} catch (Exception e) { };
    }

    public void destroy() {
	try { 
	    postEvent(SERVLET_DESTROY, null, null); 
	} catch (Exception e) { };
    }

    private synchronized void postEvent(int event, Object param1, Object param2)
    throws Exception {
	// we only get one request at a time... the previous one
	// has to be finished...
	try {
	    while (!freeSlot) wait();
	} catch (Exception e) { e.printStackTrace(); }
	// Claims the slot so a second caller waits until this event is finished.
	freeSlot = false;

	// setup the variables
	this.event = event;
	switch (this.event) {
	    case SERVLET_LOAD:
		code = (String) param1;
		codebase = (String) param2;
		break;
	    case SERVLET_INIT:
		stub = (ServletStub) param1;
		break;
	    case SERVLET_REQUEST:
		nextRequest = (ServletRequest) param1;
		nextResponse = (ServletResponse) param2;
	}
	// Cleared before notifying so that getNextEvent sees a posted, unfinished event.
	done = false;
	ex = null;
	notifyAll();
	
	// wait until the servlet thread has handled the event
	try { 
	    while (!done) wait();
	} catch (Exception e) { };

	// the slot is freed only now, so no other caller resets ex before this one reads it
	Exception e = ex;
	freeSlot = true;
	notifyAll();
	if (e != null) throw e;
    }

    /**
     * Waits while the slot is free (nothing posted) or done is set (the result not yet collected
     * by postEvent).
     */
    private synchronized int getNextEvent() throws InterruptedException {
	while (freeSlot || done) wait();
	return event;
    }

    private synchronized ServletRequest getNextRequest() {
	return nextRequest;
    }

    private synchronized ServletResponse getNextResponse() {
	return nextResponse;
    }

    private synchronized void done() {
	done = true;
	// Drops the request and response so they are not held after the call returns.
	nextRequest = null;
	nextResponse = null;
	notifyAll();
    }

    public void run() {
	synchronized (this) {
	    freeSlot = true;
	    notifyAll();
	}
	int e;
	while (true) {
	    try {
		e = getNextEvent();
	    } catch (InterruptedException i) {
		// An interrupt, as sent by load when loading fails, ends the thread.
		return;
	    }
	    try {
		switch (e) {
		    case SERVLET_LOAD:
			// A malformed codebase or a bad class name throws here and reaches load's caller
			// through ex.
			URL url = new URL(codebase);
			ServletClassLoader loader = ServletClassLoader.getClassLoader(url);
			servlet = (Servlet) loader.loadClass(code)
			    .newInstance();
			done();
			break;
		    case SERVLET_INFO:
			info = servlet.getServletInfo();
			done();
			break;
		    case SERVLET_INIT:
			servlet.init(stub);
			done();
			break;
		    case SERVLET_REQUEST:
			servlet.service(getNextRequest(), getNextResponse());
			done();
			break;
		    case SERVLET_DESTROY:
			servlet.destroy();
			done();
			break;
		}
	    } catch (Exception ex) {
		this.ex = ex;
		done();
	    } catch (Error er) {
		// the caller is told, and this thread stays for the next event
		this.ex = new ServletException(er.toString());
		done();
	    }
	}
    }
}
