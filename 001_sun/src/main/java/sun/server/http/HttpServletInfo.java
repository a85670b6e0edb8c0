/*
 * Keeps a server's servlet configuration, read from a properties file when constructed, together
 * with the table of loaded servlet instances keyed by name. Names listed under the startup key are
 * loaded by loadStartupServlets, and any other servlet is loaded on its first lookup through
 * getAndLoadServlet. Loading reads the name's code, codebase and initArgs entries, turns initArgs
 * into Properties, builds the servlet, initializes it with a stub over the shared context and
 * records it in the table. Edits to the startup list stay in memory until save rewrites the same
 * file.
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

class HttpServletInfo
{
    HttpServer server;
    ExProperties servletProperties = new ExProperties();
    Hashtable servletsHashtable = new Hashtable();
    HttpServletContext servletContext;
    TraceLog eventLog;

    private String fileName;

    static final String SERVLETS_STARTUP = "servlets.startup";

    HttpServletInfo(HttpServer server, String fn)
	throws IOException, Exception
    {
	this.server = server;
	fileName = fn;
	servletContext = new HttpServletContext(server);
	eventLog = server.eventLog;

	FileInputStream in =
	    new FileInputStream(fileName);   
	// The file named here is the one save later overwrites.
	servletProperties.load(in);
    }

    void save(String header)
	throws IOException
    {
	FileOutputStream out = new FileOutputStream(fileName);
	servletProperties.save(out, header);
	out.close();
    }

    Properties getServletProperties()
    {
	return servletProperties;
    }

    Hashtable getServletHashtable()
    {
	return servletsHashtable;
    }

    void loadStartupServlets()
    {
	// The startup value is a whitespace-separated list of servlet names, so an empty value loads
	// nothing. A name that fails to load is logged and the loop moves on to the remaining names.
	String names = servletProperties.getProperty(SERVLETS_STARTUP, "");
	eventLog.write("HttpServletInfo.loadStartupServlets: " + names);
	eventLog.flush();
	StringTokenizer st = new StringTokenizer(names);
	while (st.hasMoreTokens()) {
	    String servletName = st.nextToken();
	    try {
		loadServlet(servletName);
	    } catch (Exception ex) {
		eventLog.write(ex);
		ex.printStackTrace();
	    }
	}
    }

    void addServletStartup(String servletName)
    {
	// Appends with a leading space and no duplicate check, so "a" plus "b" gives "a b", and adding
	// "a" again lists it twice.
	StringBuffer sb = new StringBuffer(servletProperties.getProperty(HttpServletInfo.SERVLETS_STARTUP, ""));
	sb.append(" " + servletName);
	servletProperties.setProperty(HttpServletInfo.SERVLETS_STARTUP, sb.toString());
    }

    void removeServletStartup(String servletName)
    {
	String old = servletProperties.getProperty(HttpServletInfo.SERVLETS_STARTUP, "");
	StringBuffer sb = new StringBuffer();
	// Rebuilds the list without any occurrence of the name. The result starts with a space, which
	// is harmless because every reader splits on whitespace.
	StringTokenizer st = new StringTokenizer(old);
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    if (!token.equals(servletName))
		sb.append(" " + token);
	}
	servletProperties.setProperty(HttpServletInfo.SERVLETS_STARTUP, sb.toString());
    }

    boolean checkServletStartup(String servletName)
    {
	String old = servletProperties.getProperty(HttpServletInfo.SERVLETS_STARTUP, "");
	StringTokenizer st = new StringTokenizer(old);
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    if (token.equals(servletName))
		return true;
	}
	return false;
    }

    Servlet getServlet(String servletName)
    {
	return (Servlet) servletsHashtable.get(servletName);
    }

    Servlet getAndLoadServlet(String servletName)
    {
	Servlet servlet = getServlet(servletName);

	// A failed load is logged and null is returned, so callers must handle a null servlet.
	if (servlet == null) {
	    try {
		servlet = loadServlet(servletName);
	    } catch (Exception ex) {
		eventLog.write(ex);
		ex.printStackTrace();
	    }
	}
	return servlet;
    }

    //
    // Load a servlet.
    //

    Servlet loadServlet(String servletName)
	throws Exception
    {
	String code = servletProperties.getProperty(servletName+".code");
	if (code == null) {
	    throw new Exception("Servlet " + servletName + ".code missing in servlet properties");
	}
	String codeBase =
	    servletProperties.getProperty(servletName+".codebase");
	String initArgs =
	    servletProperties.getProperty(servletName+".initArgs");

	return loadServlet(servletName, code, codeBase, initArgs);
    }

    //
    // Load a servlet.
    //
    Servlet loadServlet(String servletName,
			 String code,
			 String codeBase,
			 String initArgs)
	throws Exception
    {
	Properties initProperties = new Properties();

	if (initArgs != null) {
	    // Commas become line breaks, so "a=1,b=2" yields the lines "a=1" and "b=2". Each line
	    // splits at its first '=', so "x=y=z" gives key "x" with value "y=z". Lines without '='
	    // are dropped, and values cannot contain commas.
	    String macArgs = initArgs.replace(',', '\n');
	    StringBufferInputStream in =
		new StringBufferInputStream(macArgs);
	    DataInputStream din =
		new DataInputStream(in);
	    String aLine;
	    while ((aLine = din.readLine()) != null) {
		int k = aLine.indexOf("=");
		if (k != -1) {
		    String key = aLine.substring(0, k);
		    String value = aLine.substring(k + 1, aLine.length());
		    if (key != null && value != null)
			initProperties.put(key, value);
		}
	    }
	}

	return loadServlet(servletName, code, codeBase, initProperties);
    }

    //
    // Load a servlet.
    //
    Servlet loadServlet(String servletName,
			 String code,
			 String codeBase,
			 Properties initProperties)
	throws Exception
    {
	Servlet servlet = null;

	eventLog.write(2, "HttpServletInfo.loadServlet: enter");
	eventLog.write(2, "HttpServletInfo.loadServlet: " +
		servletName + " " +
		code + " " +
		codeBase + " " +
		initProperties.toString());
	eventLog.flush();

	if (codeBase == null) {

	    // Without a codebase, code is a local class name. A trailing ".class" (6 characters) is
	    // removed, so "Foo.class" becomes "Foo". The class must be instantiable through
	    // newInstance.
	    if (code.endsWith(".class")) {
		code = code.substring(0, code.length() - 6);
	    }

	    Class servletClass = Class.forName(code);
	    eventLog.write(2, "HttpServer.loadServlet: Loaded local class " +
		servletClass.getName());
	    eventLog.flush();

	    servlet = (Servlet) servletClass.newInstance();
	}

	else {
	    // With a codebase, both values go to Dispatcher unchanged.
	    servlet = new Dispatcher(code, codeBase);
	}

	// Initialization runs before registration, so a servlet whose init throws is never stored. A
	// null name still returns an initialized servlet without registering it.
	servlet.init(new HttpServletStub(servletContext, initProperties));
	if (servletName != null)
	    servletsHashtable.put(servletName, servlet);
	return servlet;
    }

    //
    // Unload a servlet.
    //
    synchronized void removeServlet(String servletName)
	throws Exception
    {
	// An unknown name does nothing. destroy runs before removal, so if destroy throws, the entry
	// stays in the table.
	Servlet servlet = (Servlet) servletsHashtable.get(servletName);
	if (servlet != null) {
	    servlet.destroy();
	    servletsHashtable.remove(servletName);
	}
    }

}
