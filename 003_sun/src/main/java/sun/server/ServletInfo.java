package sun.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.servlet.Servlet;
import java.servlet.ServletContext;
import java.servlet.ServletException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;

import sunw.server.util.ExProperties;
import sunw.server.util.awt.CustomUtil;

/**
 * This class manages the servlets of a service, including
 * loading and removing them.
 *
 */
public abstract class ServletInfo  {

    protected Service service;

    protected ExProperties servletProperties;

    protected String servletStartup;

    // All instances of active servlets in this service
    private Hashtable servletsHashtable;


    protected ServletContext servletContext;

    protected ClassLoader localServlets;

    protected String SERVLETS_STARTUP = "servlets.startup"; // Servlets to autoload upon serv start 

    protected String SERVLET_PREFIX = "servlet.";           // Generic "servlet name"

    protected String SERVLET_DIR = "servlets";              // Dir of local servlets in service root

    protected String localServletsDir;                      // The directory in which servlets are stored.
                                                            // This is the service root + SERVLET_DIR

	
    /**
     * Creates a new servlet info object. It reads the servlet properties
     * and the servlet startup list from the service configuration.
     */
    public ServletInfo(Service s) throws IOException {
	service = s;
	servletsHashtable = new Hashtable();
	localServlets = null;

	// Indicate where the servlets are stored.
	localServletsDir = service.getServiceRoot() + File.separatorChar + SERVLET_DIR;

	ServiceConfiguration config = service.getConfiguration();
	servletProperties = config.getMatchingProperties(SERVLET_PREFIX);

	// servlets.startup does not match the servlet prefix, so read it separately.
	servletStartup = config.getProperty(SERVLETS_STARTUP);

	// Keep servlets.startup, if set, together with the other servlet properties
	if (servletStartup != null)
	    servletProperties.put(SERVLETS_STARTUP, servletStartup);
    }

    protected abstract void logError(Exception e);

    protected abstract void logEvent(int level, String msg);


    /***
     *  Update the properties if they changed.
     */

    public void updateProperties(ExProperties updatedProperties) {
	// Update my properties object with the one from the notification.
	servletProperties.replace(updatedProperties);

	// Check if the servlets.startup property changed.
	String startup = updatedProperties.getProperty(SERVLETS_STARTUP);
	// An update without servlets.startup keeps the old list, so the list cannot be cleared this
	// way.
	if (startup != null) {
	    servletStartup = startup;
	}

	// Look for any changes to the servlets individual properties
	String propertyName;
	String [] elementsArray;
	Enumeration enumeration = updatedProperties.propertyNames();
	Servlet servlet;
	while (enumeration.hasMoreElements()) {
	    propertyName = (String) enumeration.nextElement();
	    if (propertyName.startsWith(SERVLET_PREFIX)) {
		// This is a valid servlet. Look for an object and send it to it.
		// servlet.<servletname>.whatever
		elementsArray = CustomUtil.stringToArray(propertyName, ".");
		// "servlet.foo.code" splits into "servlet", "foo" and "code", so element 1 is the servlet
		// name. A loaded Observer servlet is notified once for each of its matching keys, so it
		// may be updated several times for one change.
		if (elementsArray.length >= 2) {
		    // Good guess. Have a name.
		    servlet = getServlet(elementsArray[1]); // get the servlet and ignore attributes.
		    if (servlet != null) {
			if (servlet instanceof Observer) {
			    Observer o = (Observer) servlet;
			    o.update(service.getConfiguration(), updatedProperties);
			}
		    }
		}
	    }
	}
    }




    /**
     * Returns the live object, so changes made by a caller affect this ServletInfo.
     */
    public Properties getServletProperties() {
	return servletProperties;
    }

    /**
     * Gets an enumeration of name-servlet objects of loaded servlets.
     */
    public Enumeration getLoadedServlets() {
	Enumeration enumeration = servletsHashtable.elements();

	// Each element is a container
	return new ServletEnumeration(enumeration);
    } 
	

    /**
     * Loads all servlets needed on startup.
     */
    public void loadStartupServlets() {
	// The list is separated by whitespace. Each name loads on its own, and a failure is logged
	// without stopping the rest.
	String startup = servletStartup; 
	if (startup == null) {
	    return;
	} 

	logEvent(2, "HttpServletInfo.loadStartupServlets: " + startup);

	// For each autoload servlet
	StringTokenizer tokenizer = new StringTokenizer(startup);
	while (tokenizer.hasMoreTokens()) {
	    String servletName = tokenizer.nextToken();
	    try {
		loadServlet(servletName);
	    } catch (Exception e) {
		logError(e);
	    }
	}
    }

    /**
     * Adds a name in the servlet startup list. 
     */
    public void addServletStartup(String name) {
	// added a name to the startup property. Add it to the startup portion

	if (servletStartup == null) {
	    servletStartup = name;
	} else {
	    // Duplicates are not checked, so adding a name that is already listed puts it in twice.
	    servletStartup += " " + name;
	}

	servletProperties.setProperty(SERVLETS_STARTUP, servletStartup);
    }

    /**
     * Removes a name from the servlet startup list.
     */
    public void removeServletStartup(String servletName) {
	String startup = servletStartup;
	if (startup == null) {
	    return;
	}
	StringBuffer remaining = new StringBuffer();

	StringTokenizer tokenizer = new StringTokenizer(startup);
	while (tokenizer.hasMoreTokens()) {
	    String servlet = tokenizer.nextToken();
	    if (!servlet.equals(servletName)) {
		// The rebuilt list starts with a space; "a b c" without "b" becomes " a c", which
		// tokenizers read the same way. Removing every name leaves "" rather than null.
		remaining.append(" " + servlet);
	    }
	}
	servletStartup = remaining.toString();

	servletProperties.setProperty(SERVLETS_STARTUP, servletStartup);
    }

    /**
     * Determines if the servlet 'name' is in the autoload startup list
     */
    public boolean isAutoloaded(String name) {
	String startup = servletStartup;
	if (startup == null) {
	    return false;
	}
	StringTokenizer tokenizer = new StringTokenizer(startup);

		while (tokenizer.hasMoreTokens()) {
			String s = tokenizer.nextToken();
			if (s.equals(name)) {
				return true;
			}
		}
		return false;
	}
	

    /**
     * Returns the servlet with this 'name';
     * Returns null if not found.
     */
    public Servlet getServlet(String name) {
	// Finds only servlets already loaded under this exact name; null otherwise.
	Container container = (Container) servletsHashtable.get(name);
	if (container != null) {
	    return container.servlet;
	}
	return null;
    }


    /**
     * Return a servlet with this <code>name</code> either 
     * from the cache or newly loaded.
     * @param name name of the servlet
     * @return a servlet or null
     */
    public Servlet getAndLoadServlet(String name) {
	
	// Does servlet with name 'name' exist in the hashtable?
	Container container = (Container) servletsHashtable.get(name);
	Servlet servlet = null;

	if (container == null) {
	    
	    // New servlet. Hasnt been loaded
	    try {
		servlet = loadServlet(name);
	    } catch (Exception e) {
		logError(e);
	    }	      
	} else {
	    
	    // The servlet is in the servlet hastable
	    servlet = container.servlet;
	    
	    // A birth date of zero means it was not loaded from the local servlets directory.
	    if (!(container.birthDate == 0)) {
		// It has been loaded from the local servlets directory.
		
		// Check if local servlet has been modified
		String code = servletProperties.getProperty(SERVLET_PREFIX + name + ".code");
		if (code == null) {
		    // Last resort, use the servlet name.
		    code = name;
		}

		// Convert the str into a file to get the lastModified date
		String properName = code.replace('.', File.separatorChar);
		// Code "pkg.Hello" maps to pkg/Hello.class under localServletsDir. lastModified is 0 for a
		// missing file, so deleting the file never triggers a reload.
		File file = new File(localServletsDir, properName + ".class");
	    
		// The servlet was loaded before it was modified
		if (container.birthDate < file.lastModified()) {
		    // Reload it 
		    String codebase = servletProperties.getProperty(SERVLET_PREFIX + name + ".codebase");
		    String initArgs = servletProperties.getProperty(SERVLET_PREFIX + name + ".initArgs");
		    try {
			// A reload puts a new instance and a new birth date in the table in place of the old
			// entry.
			servlet = loadServlet(name, code, codebase, initArgs);
		    } catch (Exception e) {
			logError(e);
			// On a failed reload, null is returned while the old entry stays in the table.
			servlet = null;
		    }
		}
	    }
	}

	return servlet; 
    }

    /**
     * Loads the servlet 'name' and return the servlet.
     * If an error occurs, an exception is thrown.
     */
    protected Servlet loadServlet(String name) throws Exception {
	String code = servletProperties.getProperty(SERVLET_PREFIX + name + ".code");
	if (code == null) {
	    // Last resort, use the servlet name.
	    code = name;
	}
		
	String codebase = servletProperties.getProperty(SERVLET_PREFIX + name + ".codebase");
	String initArgs = servletProperties.getProperty(SERVLET_PREFIX + name + ".initArgs");
	return loadServlet(name, code, codebase, initArgs);
    }

	
    /**
     * Loads a servlet. Returns the servlet if loaded successfully.
     * If an error occurs, an exception is thrown.
     */
    public Servlet loadServlet(String name, String code, String codebase, String initArgs) throws Exception {
			
	Properties initArgsProperties = new Properties();

	if (initArgs != null) { 
	    // If catenated =' using ',', put a 'carriage return' in the string
	    String properInitArgs = initArgs.replace(',', '\n');

	    StringBufferInputStream stream = new StringBufferInputStream(properInitArgs);
	    DataInputStream reader = new DataInputStream(stream);
		
	    String newLine = null;
	    while ((newLine = reader.readLine()) != null) {
		// Process each line
		int seperatorIndex = newLine.indexOf("=");
		if (seperatorIndex != -1) {
		    // A valid separator exists
		    String key = newLine.substring(0, seperatorIndex);
		    String value = newLine.substring(seperatorIndex + 1, newLine.length());
		    if ((key != null) && (value != null)) {
			initArgsProperties.put(key, value);
		    }
		}
	    }			
	}

	return loadServlet(name, code, codebase, initArgsProperties);
    }


    protected Servlet loadServlet(String name, String code, String codebase, Properties initArgsProperties) throws Exception {
	logEvent(2, "ServletInfo.loadServlet: enter");

	logEvent(2, "ServletInfo.loadServlet: " + name + " " + code + " " + codebase + " " + initArgsProperties.toString());

	Servlet servlet = null;
	Class servletClass = null;		
	long birthDate = 0;

	if (codebase == null) {
	    // Local servlet

	    // For robustness, check if servletname is <servletname>.class 
	    if (code.endsWith(".class")) {
		// 6 is the length of ".class", so "Hello.class" becomes "Hello".
		code = code.substring(0, code.length() - 6);
	    }

	    try {
		// The classpath is tried first. Only classes from the fallback get a nonzero birth date,
		// so only they are checked for reload.
		servletClass = Class.forName(code);
	    } catch (ClassNotFoundException e) {
		// Not in the classpath; load it from the local servlets directory
		servletClass = loadLocalServletNotInClasspath(code, initArgsProperties);
		File file = null;	    

		String properName = code.replace('.', File.separatorChar);
		file = new File(localServletsDir, properName + ".class");
		birthDate = file.lastModified();
	    }
		
	    logEvent(2, "ServletInfo.loadServlet: Loaded local class " + servletClass.getName());

	    if (servletClass != null) {
		// Needs a public no-argument constructor. A class that is not a Servlet fails with
		// ClassCastException.
		servlet = (Servlet) servletClass.newInstance();
	    } else {
		throw new IOException();
	    }
	} else {
	    // Servlets with a codebase become a Dispatcher. Their birth date stays 0, so they are
	    // never reloaded by file date.
	    servlet = new Dispatcher(code, codebase);
	}
	// With a null name the servlet is returned but not cached, so getServlet cannot find it.
	if (name != null) {
	    servletsHashtable.put(name, new Container(servlet, birthDate));
	}
	return servlet;
    }	

    private Class loadLocalServletNotInClasspath(String code, Properties initArgsProperties) throws java.lang.ClassNotFoundException,
	java.lang.InstantiationException,
	java.lang.IllegalAccessException,
	ServletException {
	
	// Ask for a class loader for the 
	// service root/servlets directory
	localServlets = ((ServiceSecurity) System.getSecurityManager()).getClassLoader(localServletsDir, code);

	String fileName;

	// Check the servlets directory for '<code>.initArgs'
	// and load the servlet's properties from the file.

	try {
	    fileName = code.replace('.', File.separatorChar);
	    if (fileName.endsWith(".class")) {
		fileName = fileName.substring(0, fileName.length() - 6);
	    }
	    fileName = fileName + ".initArgs";
	    File file = new File(localServletsDir, fileName);
	    if (file.exists()) {
		if (initArgsProperties != null) {
		    // Values from the file override same-named keys from initArgs. Any failure while
		    // reading is ignored.
		    initArgsProperties.load(new FileInputStream(file));
		}
	    }
	} catch (Exception e1) {
	}
	    
	return localServlets.loadClass(code);
    }
			

    /**
     * Removes the servlet.
     * If an exception occurs, no- op. Just propagate it up
     */
    public synchronized void removeServlet(String name) throws Exception {
	Servlet servlet = getServlet(name);
	if (servlet != null) {
	    // destroy runs before removal, so if it throws, the entry stays in the table.
	    servlet.destroy();
	    servletsHashtable.remove(name);
	}
    }

    //
    // Save this servlets object.
    // This is essentially saving the properties of just the servlets
    //
    protected synchronized void save() {
	ServiceConfiguration config = service.getConfiguration();

	// replace the current group with the local one.
	try {
	    // Replaces the whole "servlets" group. An IOException is reported through service.error,
	    // not thrown.
	    config.replaceGroupProperties("servlets", servletProperties);
	} catch (IOException e) {
	    service.error("Cannot save servlet properties: " + e.getMessage());
	}
    }
	

    private void p(String s) {
	System.out.println(s);
    }

}
