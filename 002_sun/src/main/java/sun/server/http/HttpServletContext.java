/*
 * Gives servlets their view of the server through ServletContext. Servlet lookup goes to the
 * server's HttpServletInfo, logging goes to the server event log, and path and MIME mapping go to
 * HttpServer. The security manager is captured once at construction; under a ServletSecurity
 * manager, listing all servlets returns null.
 */
package sun.server.http;

import java.servlet.Servlet;
import java.servlet.ServletContext;
import java.util.Enumeration;
import java.util.Vector;

public class
HttpServletContext
implements ServletContext
{

private ServletSecurity security;

private HttpServer server;
private HttpServerParameters params;

HttpServletContext(HttpServer server)
{
	// Checked only here, so a security manager installed later has no effect on this context.
	if (System.getSecurityManager() instanceof ServletSecurity) 
		security = (ServletSecurity)System.getSecurityManager();
	else
		security = null;
	this.server = server;
	this.params = (HttpServerParameters)server.getServerParameters();
}

public Servlet
getServlet(String name)
{
	// Under a ServletSecurity manager a caller inside a servlet gets null; lookup errors become
	// null.
	if (security != null && security.inServlet()) 
		return null;
	try {
		return server.servletInfo.getServlet(name);
	} catch (Exception e) {
		return null;
	}
}

public Enumeration
getServlets()
{
	if (security == null) {
		Vector v;
		Servlet s;

		v = new Vector();
		// Copies the table's servlets into a new Vector, so the caller enumerates a snapshot
		// rather than the live table.
		for (Enumeration e = server.servletInfo.getServletHashtable().elements(); 
			e.hasMoreElements(); ) {
			s = (Servlet)e.nextElement();
			v.addElement(s);
		}
		return v.elements();
	} else {
		return null;
	}
}

public void
log(Servlet servlet, String message)
{
	// The line reads "<servlet>:<message>", using the servlet's toString.
	server.eventLog.write(new StringBuffer().
		append(servlet).append(':').append(message).toString());
}

public String
getServerInfo()
{
	// With name "N" and version "1" this returns "N/1".
	return new StringBuffer().
		append(params.getName()).append('/').append(params.getVersion()).toString();
}

public String
getRealPath(String path)
{
	return server.getRealPath(path);
}

public String
getMimeType(String file)
{
	return server.getMimeType(file);
}

HttpServer
getServer() 
{
	return server;
}

HttpServerParameters
getServerParameters() 
{
	return params;
}


}
