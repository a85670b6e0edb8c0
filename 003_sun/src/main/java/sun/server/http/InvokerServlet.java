package sun.server.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.servlet.Servlet;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

/** 
 * This is the servlet responsible for invoking other servlets.
 * It allows them to be invoked by using a URL directly.
 */
public class InvokerServlet extends HttpServlet {

    private HttpService service;
    private HttpServiceParameters params;

    /**
     * Called to initialize.  We save state information.
     */
    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);
        service = ((HttpServletContext)getServletContext()).getService();
        params = (HttpServiceParameters)service.getServiceParameters();
    }


    /**
     * The path info names the servlet, and one leading slash is removed, so "/foo" looks up "foo".
     */
    public void service (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

	req.getQueryString();

	// Get the Servlet's name from the request
	String servletName = req.getPathInfo(); // may have a slash at 0
	if (servletName == null) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	if (servletName.charAt(0) == '/') {
	    servletName = servletName.substring(1);
	}
	
	// Find and load the module
	try {
	    Servlet servlet = service.getServletInfo().getAndLoadServlet(servletName);
	    if (servlet == null) {
		res.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	    }
	     
	    // When the name resolves to the invoker itself, the request is an admin command. It needs
	    // URL loading enabled. method defaults to "load"; any other value except "remove" returns
	    // without writing a response.
	    if (servlet == this) {
		if (params.getEnableUrlLoading()) {
		    String method = req.getParameter("method");
		    if (method == null) method="load";
		    String name = req.getParameter("name");
		    String initArgs = req.getParameter("initArgs");
		    String codebase = req.getParameter("codebase");
		    String code = req.getParameter("code");

		    if (method.equals("load")) {

			try {
			    service.getServletInfo().loadServlet(name, code, codebase, initArgs);
			} catch(Exception e) {
			    // Any failure to load or initialize is reported only as 400.
			    res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			    return;
			}	
			sendStatusMessage(res, "Servlet " + name + " loaded and initialized");
			return;
		    }
		    if (method.equals("remove")) {
			service.getServletInfo().removeServlet(name);
			sendStatusMessage(res, "Servlet " + name + " shutdown");
			return;
		    }
		} else {
		    res.sendError(HttpServletResponse.SC_FORBIDDEN);
		    return;
		}
	    } else {
		servlet.service(req, res);
	    }
	} catch (Exception exc) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
    }

    /**
     * Returns a short description of this servlet.
     *
     * @return the servlet information
     */
    public String getServletInfo() {
        return "This Servlet is responsible for invoking other servlets.";
    }
    private void sendStatusMessage(HttpServletResponse res, String message) throws IOException {
	res.setContentType("text/html");
	PrintWriter out = new PrintWriter(res.getOutputStream());
	
	out.println("<HEAD><TITLE> Servlet Status </TITLE></HEAD><BODY>");
	out.println("<h1> Servlet Status </h1>");
	// the name in the message comes from the request
	out.println("<P>"+FileServlet.htmlEncode(message));
	out.println("</body>");
	// The PrintWriter buffers its output, so nothing reaches the client without this flush.
	out.flush();
    }
}
