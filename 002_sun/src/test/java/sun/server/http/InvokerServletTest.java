/*
 * Loads, runs and removes servlets through the invoker servlet of SampleServer's shared server.
 * With URL loading enabled, /servlet/invoker requests load or remove the nested servlet classes by
 * name, and /servlet/<name> then runs them. Each test turns URL loading on and turns it off again
 * in finally, because the parameters are shared. Hello reports its init parameter and its thread,
 * so a test can tell which thread served it. Broken throws in init or service depending on its
 * init parameters.
 */
package sun.server.http;

import static org.junit.Assert.assertTrue;
import static sun.server.http.SampleServer.request;

import java.io.IOException;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import org.junit.Test;

public class InvokerServletTest {

    public static class Hello extends HttpServlet {
	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	    // The thread name shows whether service ran on the caller's thread or on a thread of the
	    // servlet's own.
	    resp.getOutputStream().print("Hello " + getInitParameter("who") + " on " + Thread.currentThread().getName());
	}
    }

    /**
     * Query fragment giving the nested class name, with $, and an init parameter who=you.
     */
    static final String HELLO = "code=sun.server.http.InvokerServletTest$Hello&initArgs=who=you";

    @Test
    public void loadsRunsAndRemovesServletsByUrl() throws Exception {
	SampleServer.params().setEnableUrlLoading(true);
	try {
	    String r = request("GET /servlet/invoker?method=load&name=hello&" + HELLO + " HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("Servlet hello loaded and initialized"));
	    r = request("GET /servlet/hello HTTP/1.0\r\n\r\n");
	    // Loaded without a codebase, the servlet answers on the same thread as the test that sent
	    // the request.
	    assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.endsWith("\r\n\r\nHello you on " + Thread.currentThread().getName()));
	    // with a codebase it runs on its own thread
	    request("GET /servlet/invoker?name=far&codebase=file:/&" + HELLO + " HTTP/1.0\r\n\r\n");
	    r = request("GET /servlet/far HTTP/1.0\r\n\r\n");
	    // Loaded with a codebase, it answers on a thread named "thread servlet-" followed by its
	    // class name.
	    assertTrue(r, r.endsWith("\r\n\r\nHello you on thread servlet-sun.server.http.InvokerServletTest$Hello"));
	    r = request("GET /servlet/invoker?method=remove&name=hello HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("Servlet hello shutdown"));
	    // the name is shown as text
	    r = request("GET /servlet/invoker?method=load&name=Q%26A&" + HELLO + " HTTP/1.0\r\n\r\n");
	    // The name arrives URL-encoded as Q%26A, is decoded to Q&A and is shown HTML-escaped as
	    // Q&amp;A.
	    assertTrue(r, r.contains("Servlet Q&amp;A loaded and initialized"));
	    request("GET /servlet/invoker?method=remove&name=Q%26A HTTP/1.0\r\n\r\n");
	    r = request("GET /servlet/hello HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 404 "));
	} finally {
	    SampleServer.params().setEnableUrlLoading(false);
	}
	// Once URL loading is off, a load request gets 403.
	String r = request("GET /servlet/invoker?method=load&name=hello&" + HELLO + " HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 403 "));
    }

    public static class Broken extends HttpServlet {
	public void init(java.servlet.ServletStub stub) throws java.servlet.ServletException {
	    super.init(stub);
	    // init fails only when a fail parameter is given; service always throws, and throws an
	    // Error when an error parameter is given.
	    if (getInitParameter("fail") != null)
		throw new IllegalStateException("init");
	}
	public void service(HttpServletRequest req, HttpServletResponse resp) {
	    if (getInitParameter("error") != null)
		throw new NoClassDefFoundError("Helper");
	    throw new IllegalStateException("service");
	}
    }

    @Test
    public void servletOnItsOwnThreadThatFailsToLoadOrInitOrServeFailsTheRequest() throws Exception {
	SampleServer.params().setEnableUrlLoading(true);
	try {
	    String r = request("GET /servlet/invoker?name=none&codebase=file:/&code=no.Such HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 404 "));
	    // After a failed load of a class that doesn't exist, any thread named for it must end
	    // within 5 seconds.
	    for (Thread t : Thread.getAllStackTraces().keySet())
		if (t.getName().equals("thread servlet-no.Such")) {
		    t.join(5000);
		    assertTrue("thread of no servlet left", !t.isAlive());
		}
	    String broken = "codebase=file:/&code=sun.server.http.InvokerServletTest$Broken";
	    r = request("GET /servlet/invoker?name=badinit&" + broken + "&initArgs=fail=1 HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 404 "));
	    r = request("GET /servlet/invoker?name=bad&" + broken + " HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("Servlet bad loaded and initialized"));
	    // The servlet loaded, but its service throws, so the request gets 404.
	    r = request("GET /servlet/bad HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 404 "));
	    request("GET /servlet/invoker?method=remove&name=bad HTTP/1.0\r\n\r\n");
	} finally {
	    SampleServer.params().setEnableUrlLoading(false);
	}
    }

    @Test(timeout = 20000)
    public void servletOnItsOwnThreadThatThrowsAnErrorFailsTheRequestAndServesTheNext() throws Exception {
	SampleServer.params().setEnableUrlLoading(true);
	try {
	    request("GET /servlet/invoker?name=err&codebase=file:/&code=sun.server.http.InvokerServletTest$Broken"
		+ "&initArgs=error=1 HTTP/1.0\r\n\r\n");
	    String r = request("GET /servlet/err HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 404 "));
	    // A second request after the Error is answered too; the timeout turns a hang into a
	    // failure.
	    r = request("GET /servlet/err HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 404 "));
	    request("GET /servlet/invoker?method=remove&name=err HTTP/1.0\r\n\r\n");
	} finally {
	    SampleServer.params().setEnableUrlLoading(false);
	}
    }
}
