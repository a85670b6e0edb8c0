/*
 * Loads, initializes and caches the servlets of one server, using settings read from a properties
 * file. A servlet name maps to the "<name>.code", "<name>.codebase" and "<name>.initArgs"
 * properties. The init arguments are parsed into Properties, and the class is loaded locally, or
 * wrapped in a Dispatcher when a codebase is given. The servlet is then initialized with an
 * HttpServletStub and cached by name. The startup list is the whitespace-separated
 * "servlets.startup" property; add, remove and check edit only that in-memory string, and save
 * writes all properties back to the file given at construction.
 */
package sun.server.http;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.servlet.Servlet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import sun.server.misc.ExProperties;
import sun.server.util.TraceLog;

class
HttpServletInfo
{

HttpServer        server;         // my server
ExProperties   servletProperties     = new ExProperties();
/**
 * Maps a name to its initialized Servlet; loadServlet fills it when a name is given, and
 * removeServlet empties it.
 */
Hashtable     servletsHashtable   = new Hashtable();

HttpServletContext  servletContext;

TraceLog         eventLog,  // local event log
                    errorLog;  // local error log

private String  fileName;

static final String SERVLETS_STARTUP = "servlets.startup";

HttpServletInfo(HttpServer server, String fileName)
	throws IOException, Exception
{
	this.server     = server;
	this.fileName   = fileName;

	servletContext  = new HttpServletContext(server);

	eventLog        = server.eventLog;
	errorLog        = server.errorLog;

	// A missing or unreadable file makes construction fail with the IOException.
	FileInputStream stream = new FileInputStream(fileName);
	servletProperties.load(stream);
}

void
save(String headerString)
	throws IOException
{
	FileOutputStream stream = new FileOutputStream(fileName);
	servletProperties.save(stream, headerString);
	stream.close();
}

Properties
getServletProperties()
{
	return servletProperties;
}

Hashtable
getServletHashtable()
{
	return servletsHashtable;
}

void
loadStartupServlets()
{
	String names = servletProperties.getProperty(SERVLETS_STARTUP, "");

	eventLog.write("HttpServletInfo.loadStartupServlets: " + names);
	eventLog.flush();

	// Tokens split on whitespace, so an empty list loads nothing. A failing servlet is logged and
	// the rest are still tried.
	StringTokenizer  st  = new StringTokenizer(names); 
	while (st.hasMoreTokens()) {
		String   n   = st.nextToken();

		try {
			loadServlet(n);
		} catch (Exception ioe) {
			errorLog.write(ioe);
		}
	}
}

void
addServletStartup(String name)
{
	String startups = servletProperties.getProperty(SERVLETS_STARTUP, "");
	StringBuffer buffer = new StringBuffer(startups);
	
	// A space always comes first, so adding "a" to an empty list gives " a"; an existing entry is
	// not checked for.
	buffer.append(" " + name);

	servletProperties.setProperty(SERVLETS_STARTUP, buffer.toString());
}

void
removeServletStartup(String name)
{
	String   startups = servletProperties.getProperty(SERVLETS_STARTUP, "");
	StringBuffer buffer = new StringBuffer();
	
	StringTokenizer  st  = new StringTokenizer(startups); 
	while (st.hasMoreTokens()) {
		String   n   = st.nextToken();
		// Drops every occurrence of the name; "a b a" minus "a" leaves " b".
		if (!n.equals(name)) {
			buffer.append(" " + n);
		}
	}

	servletProperties.setProperty(SERVLETS_STARTUP, buffer.toString());
}

boolean
checkServletStartup(String servlet)
{
	String   startups = servletProperties.getProperty(SERVLETS_STARTUP, "");
	
	StringTokenizer  st  = new StringTokenizer(startups); 
	while (st.hasMoreTokens()) {
		String   n   = st.nextToken();
		if (n.equals(servlet)) {
			return true;
		}
	}
	return false;
}

Servlet
getServlet(String name)
{
	return (Servlet)servletsHashtable.get(name);
}

Servlet
getAndLoadServlet(String name)
{
	Servlet servlet;

	// The cached instance wins, and loading happens only on a miss; a failed load is logged and
	// null is returned.
	servlet = getServlet(name);
	if (servlet == null) {
		try {
			servlet = loadServlet(name);
		} catch (Exception ioe) {
			errorLog.write(ioe);
		}
	}
	return servlet;
}

Servlet
loadServlet(String name)
	throws Exception
{
	String   code, codebase, args;

	code = servletProperties.getProperty(name + ".code");
	// Only the class is required; codebase and initArgs may be absent and then pass on as null.
	if (code == null) 
		throw new Exception("Servlet " + name + ".code missing in servlet properties");
		
	codebase = servletProperties.getProperty(name + ".codebase");
	args     = servletProperties.getProperty(name + ".initArgs");
	return loadServlet(name, code, codebase, args);
}

Servlet
loadServlet(String name, String code, String codebase, String args)
	throws Exception
{
	
	Properties  props;
	props = new Properties();
		
	if (args != null) {
		String  s;

		// init args are comma separated key=value pairs
		s = args.replace(',','\n');
		StringBufferInputStream stream = new StringBufferInputStream(s);
		DataInputStream         dis    = new DataInputStream(stream);
	
		String  line;
		// For "x=1,y=a=b,z" the pairs become x to "1" and y to "a=b" (split at the first '='), and
		// "z" is skipped.
		while ((line=dis.readLine()) != null) {
			int idx = line.indexOf("=");
			if (idx == -1) {
				continue;
			}
			String key   = line.substring(0, idx);
			String value = line.substring(idx+1, line.length());
			if (key!=null && value!=null) {
				props.put(key, value);
			}
		}
	}

	return loadServlet(name, code, codebase, props);
}

Servlet
loadServlet(String name, String code, String codebase, Properties initArgs)
	throws Exception
{

	Class        servletClass;
	Servlet      servlet;
	
	eventLog.write(2, "HttpServletInfo.loadServlet: enter");
	eventLog.write(2, "HttpServletInfo.loadServlet: " + name + " " + code + " " + codebase + " " + initArgs.toString());
	eventLog.flush();

	servlet         = null;
	servletClass    = null;

	if (codebase == null) {
		// Strips the suffix so "Foo.class" becomes "Foo" for Class.forName; newInstance then needs
		// an accessible no-arg constructor.
		if (code.endsWith(".class")) {
			code = code.substring(0, code.length()-".class".length());
		}
		servletClass = Class.forName(code);
		eventLog.write(2, "HttpServer.loadServlet: Loaded local class " + servletClass.getName());
		eventLog.flush();
		servlet = (Servlet)servletClass.newInstance();
	} else {
		// With a codebase, a Dispatcher built from the code and codebase acts as the servlet.
		servlet = new Dispatcher(code, codebase);
	}

	
	// init runs before caching, so if init throws, nothing is stored under the name.
	servlet.init(new HttpServletStub(servletContext, initArgs));

	// A null name loads and returns the servlet without caching it.
	if (name != null) {
		servletsHashtable.put(name, servlet);
	}
	return servlet;
}

synchronized void
removeServlet(String name)
	throws Exception
{
	Servlet servlet;
	
	// An unknown name does nothing; a known one is destroyed and then removed.
	servlet = (Servlet)servletsHashtable.get(name);
	if (servlet != null) {
		servlet.destroy();
		servletsHashtable.remove(name);
	}
}
}
