/*
 * Forwards a request to the servlet named by its path info: one leading slash is stripped, the
 * server's servlet registry loads that servlet by name, and the request is passed to it. When the
 * name resolves to this servlet and URL loading is enabled, it instead loads or removes the
 * servlet described by the name, code, codebase and initArgs parameters and replies with a status
 * page. init must run first, because it caches the server and its parameters.
 */
package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;
import java.servlet.Servlet;
import java.servlet.ServletException;
import java.servlet.ServletStub;
import java.servlet.html.HtmlPage;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

/*
 * Invoke a servlet.
 */

class InvokerServlet extends HttpServlet {

    /**
     * Both fields are filled by init from the servlet context and are null until it runs.
     */
    private HttpServer server;
    private HttpServerParameters params;

    public void init(ServletStub config) throws ServletException {
	super.init(config);
	server = 
	    ((HttpServletContext) getServletContext()).getServer();
	params = 
	    (HttpServerParameters) server.getServerParameters();
    }

    /**
     * Respond to an HTTP request
     * @param req Servlet request
     * @param resp Servlet response
     */
    public void service(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException 
    {
        req.getQueryString();
        String pathInfo = req.getPathInfo();

        if (pathInfo == null) {
	    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
	}
	// Only one leading slash is dropped, so "/foo" looks up the servlet named foo.
	if (pathInfo.charAt(0) == '/') {
	    pathInfo = pathInfo.substring(1);
        }

	try {
	    // first try straight-up name mapping
	    Servlet servlet = server.servletInfo.getAndLoadServlet(pathInfo);
	    // A null from the registry means no servlet is known under that name.
	    if (servlet == null) {
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	    }
	    // Naming the invoker itself is the path for loading and removing servlets, and it is gated
	    // by the server's URL-loading setting.
	    if (servlet == this) {
		if (!params.getEnableUrlLoading()) {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

	        // check for load/remove request
		String method = req.getParameter("method");
		// Without a method parameter the request loads; any value other than load or remove sends
		// no response body.
		if (method == null) {
		    method = "load";
		}

		String name = req.getParameter("name");
		String code = req.getParameter("code");
		String codebase = req.getParameter("codebase");
	        String initArgs = req.getParameter("initArgs");

		if (method.equals("load")) {
		    server.servletInfo.loadServlet(name, code, codebase, initArgs);
		    sendStatusMessage(resp,
				      "Servlet " + name + " loaded and initialized");
		} else if (method.equals("remove")) {
                    server.servletInfo.removeServlet(name);
                    sendStatusMessage(resp,
                                      "Servlet " + name + " shutdown");
                }
            } else {
		servlet.service(req, resp);
	    }
	} catch (Exception e) {
	    // Any exception from loading, removing or the target's service becomes a 404.
	    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
    }

   /**
    * Return a one-line description of this servlet.
    */
    public String getServletInfo() {
	return "This Servlet is responsible for invoking other servlets.";
    }

    /**
     * Sends a status message back to client.
     */

    private void sendStatusMessage(HttpServletResponse resp, String msg) 
	throws IOException
    {
      resp.setContentType("text/html");
      OutputStream os = resp.getOutputStream();
      String title = "Servlet Status";
      HtmlPage page = new HtmlPage(title);
      page.add(title, "H1");
      // The message contains the name parameter from the request, so it is escaped before going
      // into HTML.
      page.add("<P>" + FileServlet.escapeHtml(msg));
      page.write(os);
      os.flush();
    }
}
