package sun.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import sun.security.AuthContext;
import sun.server.log.Log;
import sun.server.log.LogOutputStream;
import sun.server.log.TraceLog;
import sun.server.security.ServletSecurity;
import sun.server.util.FormattedDateUpdater;

import sunw.server.util.ExProperties;
import sunw.server.util.awt.CustomUtil;

/**
 *  The default Java Server process.
 *  Starts, stops and monitors the servers and the services.
 */

public class ServerProcess implements Runnable {

    /**
     *  Main method. Invoked to start the process.
     */

    public static void main(String[] args) {
        // Set the name of this server
        currentServerName = System.getProperty("server.name", "javawebserver");
        serverRunning.put(getCurrentServerName(), "true");

        // Get the server root
        rootDir = System.getProperty("server.root");
        // Server configurations live under <root>/admin/properties/process, one subdirectory per
        // server.
        serverDirName = rootDir +
                        File.separatorChar + "admin" +
                        File.separatorChar + "properties" +
                        File.separatorChar + "process";

        // Load the server names
        loadServerNames(serverDirName);

        // Load properties for this server
        ExProperties props = loadServerProperties(getCurrentServerName());
        // loadServerProperties has already reported the reason.
        if (props == null)      // No properties == no services
            System.exit(1);

        // Initialize the error log facility
        try {
            initProcessLogging(props);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // Set the security manager unless disabled in config.
        if (props.getProperty("server.security",true))
            System.setSecurityManager(new ServletSecurity());

        // Set the system properties
        setSystemProperties(rootDir, props);

        // The formatted date "updater"
        new FormattedDateUpdater();

        // Load the service names for all the servers
        for (int i = 0; i < serverNames.size(); i++)
            loadServiceNames((String) serverNames.elementAt(i));

        // Create the service configurations and the service objects.
        String [] serviceNameList = getServiceNames(getCurrentServerName());
        // A service that fails to load is reported and skipped, and the remaining services are
        // still loaded.
        for (int i = 0; i < serviceNameList.length; i++) {
            try {
                loadService(serviceNameList[i]);
            } catch (Exception e) {
                e.printStackTrace();
                warning("Cannot load service " + serviceNameList[i]);
            }
        }

        // Start the services
        String property = props.getProperty("server.service.autostart");
        // Without an autostart list no service is started. The poller then finds no thread groups
        // and the process exits with status 255.
        if (property != null) {
            String[] autostart = CustomUtil.stringToArray(property, " ");
            try {
                // Only a BindException, raised when no service could bind, stops the process. Any
                // other failure, such as an already running name, is only reported and the process
                // goes on.
                startServices(autostart);
            } catch (BindException e) {
                error("No services were started. Shutting down the server.");
                System.exit(1);
            } catch (Exception e) {
                e.printStackTrace();
                warning("Cannot start service");
            }
        }

        // Start polling services
        pollerThread = new Thread(new ServerProcess());
        pollerThread.start();

        // Sleep until done
        try {
            // main blocks here until the poller ends, that is, until no service thread group
            // remains.
            pollerThread.join();
        } catch (InterruptedException e) { }

        // All done
        System.exit(255);
    }

    /**
     *  The Poller thread. The services will not shut
     *  down until all threads belonging to the service
     *  are gone. The thread excists until all ThreadGroups
     *  for all the services are gone.
     *
     */

    public void run() {
        Enumeration e;
        boolean done;
        int count = 0;

        // Polls until every registered service has finished shutting down, then returns so that
        // main can exit. If no thread group is registered, the first pass leaves done true and the
        // loop ends at once.
        do {
            // Scan the ThreadGroups for finished services
            synchronized(threadGroups) {
                // The key enumeration is taken under the lock and walked outside it, so
                // registrations made during a pass may or may not be seen until the next scan.
                e = threadGroups.keys();
                done = true;
            }

            for (; e.hasMoreElements(); ) {
                String serviceName = (String) e.nextElement();
                Service s = getService(serviceName);
                // A service whose shutdown is complete is unregistered here, which also marks it
                // as not running.
                if (!s.isShutdownComplete())
                    done = false;
                else
                    removeThreadGroup(serviceName);
            }

            // Sleep if not done
            if (!done) {
                try {
                    // Rescans every 5 seconds while any service is still shutting down.
                    Thread.currentThread().sleep(5000);
                } catch (InterruptedException ee) { }
            }

        } while (!done);
    }

    /**
     *  Get the name of the servers (server roots) installed.
     *  
     *  @return An array of all the servers installed.
     */

    public static String[] getServerNames() {
        // Returns a copy, so callers cannot change the stored list.
        String sa[] = new String[serverNames.size()];
        serverNames.copyInto(sa);
        return sa;
    }

    /**
     *  Get the properties associated with a server.
     *  
     *  @param  name
     *      The server, for which we want the properties.
     *  @return
     *      The server process associated with the given
     *      server. Null is returned if the named server
     *      is not installed or if we cannot load the
     *      properties for the server.
     */

    public static ServerProcess getServer(String name) {
        // Properties are cached per server name. On a miss they are loaded, and stay uncached if
        // loading fails, in which case null is returned.
        ExProperties props = (ExProperties) serverProps.get(name);

        if (props == null) {
            loadServerProperties(name);
            props = (ExProperties) serverProps.get(name);
        }

        ServerProcess p = null;
        if (props != null) {
            p = new ServerProcess();
            p.description = props.getProperty("server.description", name);
            p.serviceNames = getServiceNames(name);
            // Only the current server is marked running by main; other names default to false.
            p.running = serverRunning.getProperty(name, false);
            p.autostart = CustomUtil.stringToArray(props.getProperty("server.service.autostart"), " ");
            p.serviceOrder = CustomUtil.stringToArray(props.getProperty("server.service.listOrder"), " ");
            // Each call builds a fresh snapshot; the returned object keeps a cloned table rather
            // than the cached one.
            p.props = (ExProperties) props.clone();
        }

        return p;
    }

    /**
     *  Get the services installed for the given server.
     *  Retrieves the names of the services. No status
     *  for the running services can be determined.
     *
     *  @param  server
     *      The server, for which we want the service names.
     *  @return
     *      The names of the services of the given server.
     *      Null is returned if the named server is not
     *      installed.
     */

    public static String[] getServiceNames(String server) {
        // Null means the server's service names were never loaded.
        Vector v = (Vector) serverServices.get(server);
        if (v == null)
            return null;

        String [] sa = new String[v.size()];
        v.copyInto(sa);
        return sa;
    }

    /**
     *  Get the name of the current server.
     *  
     *  @return  The current server name.
     */

    public static String getCurrentServerName() {
        return currentServerName;
    }

    /**
     *  Start the server in a new process and attach a
     *  ServerConsole to it.
     *  
     *  @param  name
     *      The server to start.
     */

    public static void startServer(String name) {
        // Invoke the server start script with the server name
        String [] arguments = new String[2];
        arguments[0] = rootDir + File.separatorChar +
                       "bin" + File.separatorChar + "httpd";
        arguments[1] = "-Dserver.name=" + name;

        try {
            // The script is run directly from an argument array, without a shell. A launch failure
            // is ignored and no console is attached.
            Process p = Runtime.getRuntime().exec(arguments);
            new Thread(new ServerConsole(name, p)).start();
        } catch (IOException e) { }
    }

    /**
     *  Stop a server. Quits all services for a server.
     *  
     *  @param  name
     *      The server to stop.
     */

    public static void stopServer(String name) {
        // The name is not used; this always stops the services of the current server.
        stopServices();
    }

    /**
     *  Start the given services of the current server.
     *  
     *  @param  names
     *      The services to start.
     *  @exception  Exception
     *      The service could not be started.
     */

    private static void startServices(String[] names) throws Exception {
        Properties props;
        int okToStart = 0;      // Number of services where the socket was bound

        // Two passes: every socket is bound first, while the process may still be root, and only
        // then are group and user changed and the services started.
        try {
            // Check if all services to be autostarted are running
            for (int i = 0; i < names.length; i++) {
                // A single name that is already running aborts the whole call before any socket is
                // bound.
                if (isServiceRunning(names[i])) {
                    throw new IllegalStateException("Service already running: " + names[i]);
                }

                Service service = (Service) serviceInstances.get(names[i]);
                // A listed service that failed to load has no instance and is skipped.
                if (service == null)
                    continue;

                // Try to bind the sockets before starting any service
                try {
                    // A failed bind is counted out but not remembered. The start loop below starts
                    // every listed service that was loaded and is not shut down, whether or not its
                    // bind succeeded.
                    service.bindSocket();
                    okToStart++;
                } catch (BindException e) {
                    /* Ignore -- can happen when we are not root */
                    /* and do not use native code */
                }
            }

            // Thrown only when no listed service could bind. main treats this as fatal and exits
            // with status 1.
            if (okToStart == 0)
                throw new BindException();

            // At least one service bound the socket -> User names can be changed

            // Get user and group from properties
            props = (ExProperties) serverProps.get(getCurrentServerName());
            String user = props.getProperty("server.user");
            String group = props.getProperty("server.group");

            // Change group if a group is given
            if (useNative && isUnix)
                try {
                    if (group != null && isRoot()) {
                        if (!setGroup(group))
                            error("Cannot change group to " + group);
                    }
                } catch (IllegalArgumentException e) {
                    error("Cannot find group " + group, e);
                } catch (UnsatisfiedLinkError e) {
                }

            // Change user if a user name is given
            if (useNative && isUnix)
                try {
                    if (user != null && isRoot()) {
                        if (!setUser(user)) {
                            error("Cannot change user to " + user);
                            System.exit(1);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    error("Cannot find user " + user, e);
                    System.exit(1);
                } catch (UnsatisfiedLinkError e) {
                }

            // Start all services
            for (int i = 0; i < names.length; i++) {
                Service service = (Service) serviceInstances.get(names[i]);
                if (service != null && !service.isShutdownComplete()) {
                    // Service threads run one below the caller's group maximum but never below
                    // MIN_PRIORITY. For example, a maximum of 10 gives 9, and 1 stays 1.
                    int priority = Thread.currentThread().getThreadGroup().getMaxPriority();
                    if (priority > Thread.MIN_PRIORITY)
                        priority -= 1;
                    ThreadGroup serviceThreadGroup = new ThreadGroup(names[i]);
                    serviceThreadGroup.setMaxPriority(priority);
                    // The group is registered before the thread starts, so the poller waits for
                    // this service from the moment it runs.
                    addThreadGroup(names[i], serviceThreadGroup);
                    Thread t = new Thread(serviceThreadGroup, service);
                    t.start();
                    serviceRunning.put(names[i], "true");
                }
            }
        } catch (SecurityException e) {
            warning("Internal problem: cannot create a thread: " +
                    e.getMessage());
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     *  Start a service. Currently only the current server can
     *  be started.
     *  
     *  @param  name
     *      The service to start.
     *  @exception  Exception
     *      The service could not be started.
     */

    public static void startService(String name) throws Exception {
        // Returns silently if the service is running or is being shut down.
        if (isServiceRunning(name))
            return;

        Service service = (Service) serviceInstances.get(name);
        if (service.inShutdown())
            return;

        // Add the service to the autostart list in process.properties
        String serverName = getCurrentServerName();

        // Rebuilds the autostart list with this name moved to the end, so it appears once. For
        // example, "a b c" with b started gives "a c b".
        StringBuffer sb = new StringBuffer(20);
        ServerProcess sp = getServer(serverName);
        String delim = "";
        for (int i = 0; i < sp.autostart.length; i++) {
            if (!sp.autostart[i].equals(name)) {
                sb.append(delim).append(sp.autostart[i]);
                delim = " ";
            }
        }
        sb.append(delim).append(name);
        ExProperties serverProperties = (ExProperties) serverProps.get(serverName);
        serverProperties.setProperty("server.service.autostart", sb.toString());
        // The list is saved before the service is started, so it is kept even if init or
        // bindSocket throws below.
        saveServerProperties(serverName);

        // Privileged ports need a restart of the whole server
        if (service.port < 1024 && isUnix && useNative) {
            stopServices();
            return;
        }

        try {
            // Initialize
            service.init();

            // Bind the port
            service.bindSocket();

            // Bail out if the service have been shut down
            if (service.isShutdownComplete())
                return;

            int priority = Thread.currentThread().getThreadGroup().getMaxPriority();
            if (priority > Thread.MIN_PRIORITY)
                priority -= 1;
            ThreadGroup serviceThreadGroup = new ThreadGroup(name);
            serviceThreadGroup.setMaxPriority(priority);
            addThreadGroup(name, serviceThreadGroup);
            Thread t = new Thread(serviceThreadGroup, service);
            t.start();
            serviceRunning.put(name, "true");
        } catch (SecurityException e) {
            warning("Internal problem: cannot create a thread: " +
                    e.getMessage());
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     *  Stop the services.
     */

    private static void stopServices() {
        // Stops only services that are marked running and have a registered thread group. The
        // process exits once the poller has seen all of them finish.
        String [] names = getServiceNames(getCurrentServerName());
        for (int i = 0; i < names.length; i++) {
            if (!isServiceRunning(names[i]))
                continue;
            if (getThreadGroup(names[i]) == null)
                continue;
            Service s = getService(names[i]);
            if (s != null)
                if (!s.inShutdown())
                    s.shutdown();
            serviceRunning.put(names[i], "false");
        }
    }

    /**
     *  Stop a service. Currently only the current server can
     *  be stopped.
     *  
     *  The service is also removed from the autostart list
     *  of the server, so it stays stopped when the server
     *  is started again.
     *  
     *  @param  name
     *      The service to stop.
     */

    public static void stopService(String name) {
        if (!isServiceRunning(name))
            return;
        if (getThreadGroup(name) == null)
            return;
        Service s = getService(name);
        if (s != null)
            s.shutdown();
        // The running flag is cleared at once. The thread group stays registered until the poller
        // sees the shutdown complete.
        serviceRunning.put(name, "false");

        // Remove the service from the autostart list in process.properties
        String serverName = getCurrentServerName();

        // Rebuilds the autostart list without this name. For example, "a b c" with b stopped gives
        // "a c".
        StringBuffer sb = new StringBuffer(20);
        ServerProcess sp = getServer(serverName);
        String delim = "";
        for (int i = 0; i < sp.autostart.length; i++) {
            if (!sp.autostart[i].equals(name)) {
                sb.append(delim).append(sp.autostart[i]);
                delim = " ";
            }
        }
        ExProperties serverProperties = (ExProperties) serverProps.get(serverName);
        serverProperties.setProperty("server.service.autostart", sb.toString());
        saveServerProperties(serverName);
    }

    /**
     *  Restart a service.
     *  
     *  @param  name
     *      The service to restart.
     */

    public static void restartService(String name) throws Exception {
        Service service = (Service) serviceInstances.get(name);

        // Restarting a running service goes through stopService, which also removes it from the
        // saved autostart list. Restarting a stopped service goes through startService, which adds
        // it back.
        if (service != null && isServiceRunning(name)) {
            stopService(name);
            if (service.port < 1024 && isUnix && useNative) {
                stopServices();
                return;
            }
            (new Thread(new ServiceRestart(service, name))).start();
        } else
            startService(name);
    }

    /**
     *  Get the status for a services.
     *  
     *  @return true if the service is running.
     */

    public static boolean isServiceRunning(String name) {
        // Unknown names count as not running.
        return serviceRunning.getProperty(name, false);
    }

    /**
     *  Get the configuration for a service.
     *  
     *  @param  server
     *      The server (server root) where the server resides.
     *  @param  service
     *      The service, for which we want the properties.
     *  @return
     *      The service configuration read from the directory
     *      of the given service.
     */

    public static ServiceConfiguration getServiceConfiguration(String server, String service) {
        File dir = new File(serverDirName +
                            File.separatorChar + server +
                            File.separatorChar + service);
        return new ServiceConfiguration(dir);
    }

    /**
     *  Finds the service with the given name. The service
     *  will only be available if it has been loaded.
     *  
     *  @param  name
     *      The service to find.
     *  @return
     *      The service associated with the given service
     *      name. Null is returned if the named service is
     *      not available.
     */

    public static Service getService(String name) {
        return (Service) serviceInstances.get(name);
    }

    /**
     *  Attempt to set user after bind
     */

    protected static native boolean setUser(String name);

    /**
     *  Attempt to set group after bind
     */

    protected static native boolean setGroup(String name);

    /**
     *  Attempt check if we are running as root
     */

    protected static native boolean isRoot();

    /**
     *  Get the description (informal name) of the server.
     *  
     *  @return
     *      An informal name of the server.
     */

    public String getDescription() {
        return description;
    }

    /**
     *  Get the services installed for the current server.
     *  Retrieves the names of the services.
     *  
     *  @return
     *      An array of strings with the services names.
     */

    public String[] getServiceNames() {
        return serviceNames;
    }

    /**
     *  Get the process properties for the server.
     *  
     *  @return
     *      The properties for the server.
     */

    public ExProperties getProperties() {
        return props;
    }

    /**
     *  Get the services set to autostart.
     *  
     *  @return
     *      An array of strings with the services names.
     */

    public String[] getAutoStartServiceNames() {
        return autostart;
    }

    /**
     *  Get the services names in their configured order.
     *  
     *  @return
     *      An array of strings with the services names in their
     *      configured order.
     */

    public String[] getOrderedServiceNames() {
        return serviceOrder;
    }

    /**
     *  Get the running status of the server.
     *  
     *  @return
     *      true if the server is running, false otherwise.
     */

    public boolean isRunning() {
        return running;
    }

    /**
     *  Get the threadgroup of a service.
     *  
     *  @return
     *      The threat group of the service.
     */

    public static ThreadGroup getThreadGroup(String name) {
        ThreadGroup t;

        synchronized(threadGroups) {
            t = (ThreadGroup) threadGroups.get(name);
        }

        return t;
    }

    /**
     *  Sets the system properties
     */

    private static void setSystemProperties(String rootDir, ExProperties props) {
        Properties systemProperties = System.getProperties();

        // Set the certificate directory
        systemProperties.put("java.server.dir.certificate",
                             rootDir + File.separatorChar + "admin" + File.separatorChar + "certificates");

        // server.realmhome
        String realm = props.getProperty("server.realmhome");

        // A relative realm home is resolved against the server root, and '/' becomes the platform
        // separator. For example, "realms" becomes <root>/realms.
        if (realm != null) {
            // Relative filenames are resolved against the server root
            if (!new File(realm).isAbsolute())
                realm = rootDir + File.separatorChar + realm;
            systemProperties.put("java.server.realm.home", realm.replace('/', File.separatorChar));
        }

        System.setProperties(systemProperties);
    }

    /**
     *  Initializes the process error and event logs.
     */

    private static void initProcessLogging(ExProperties props) throws IOException {

        // Initiate the error log
        errorLog = getTraceLog("error", props);
        // The error log is installed before the event log is created, so failures while opening
        // the event log can already be logged.
        Log.setErrorLog(errorLog);

        // Initiate the event log
        Log.setEventLog(getTraceLog("event", props));
    }

    /**
     *  Initializes a new log.
     */

    private static TraceLog getTraceLog(String logName, ExProperties props) throws IOException {
        // For "error" the keys are server.log.error.rolling_logfile.filename, .level, .rollover,
        // .buffer and .flushtime. The defaults are 2, 10000, 8192 and 0.
        String name = "server.log." + logName + ".rolling_logfile.";
    
        String filename = props.getProperty(name + "filename");
        int level = props.getProperty(name + "level", 2);
        int rollover = props.getProperty(name + "rollover", 10000);
        int buffer = props.getProperty(name + "buffer", 8192);
        int flushtime = props.getProperty(name + "flushtime", 0);
    
        LogOutputStream los;
    
        // The filename is always taken as relative to the server root.
        los = new LogOutputStream(new File(rootDir + File.separatorChar + filename),
                                           rollover, buffer, flushtime);
    
        TraceLog trace = new TraceLog();
        trace.setOutputStream(los);
        trace.setLevel(level);
    
        return trace;
    }

    /**
     *  Check if we are running on Unix with native code.
     *
     *  @return
     *      True if we are on Unix.
     */

    private static boolean isUnix() {
        return isUnix;
    }

    /**
     *  Check if we are running on a Win32 with native code.
     *
     *  @return
     *      True if we are on Windows NT.
     */

    private static boolean isWin32() {
        return isWin32;
    }

    /**
     *  Register a service as running. The method
     *  will only be called if the service have
     *  been started.
     *  
     *  @param name
     *      The services to mark.
     */

    private static void addThreadGroup(String name, ThreadGroup t) {
        synchronized(threadGroups) {
            threadGroups.put(name, t);
        }
    }

    /**
     *  Register a service as not running. The method
     *  will only be called if the service have
     *  been stopped.
     *  
     *  @param name
     *      The services to remove.
     */

    private static ThreadGroup removeThreadGroup(String name) {
        synchronized(threadGroups) {
            // Unregistering and clearing the running flag happen under the same lock, so a scan
            // never sees one without the other.
            serviceRunning.put(name, "false");
            return (ThreadGroup) threadGroups.remove(name);
        }
    }

    /**
     *  Loads the names of the installed servers.
     *
     */

    private static void loadServerNames(String dirName) {
        File dir = new File(dirName);
        String sa[] = dir.list();
        serverNames = new Vector(sa.length);

        // Only subdirectories count as servers; plain files in the directory are ignored.
        for (int i = 0; i < sa.length; i++) {
            File f = new File(dir, sa[i]);
            if (f.isDirectory())
                serverNames.addElement(sa[i]);
        }
    }

    /**
     *  Load the properties for a server root.
     *  
     *  @return  The properties loaded.
     */

    private static ExProperties loadServerProperties(String name) {
        String filename = serverDirName +
                          File.separatorChar + name +
                          File.separatorChar + "process.properties";
        ExProperties p = new ExProperties();
        try {
            p.load(filename);
            // Properties are cached only after a successful load.
            serverProps.put(name, p);
            return p;
        } catch (FileNotFoundException e) {
            error("Cannot find server properties file named " + filename + ".");
            return null;
        } catch (IOException e) {
            error("Cannot load properties for " + name + " from file " +
                  filename + ":" + e.getMessage());
            return null;
        }
    }

    /**
     *  Save the properties for a server root.
     *  
     *  @param   name
     *      The name of the server root to save properties for.
     */

    private static void saveServerProperties(String name) {
        String filename = serverDirName +
                          File.separatorChar + name +
                          File.separatorChar + "process.properties";

        ExProperties p = (ExProperties) serverProps.get(name);

        // Saving requires that the server's properties were loaded first.
        if (p == null)
            throw new IllegalArgumentException("No properties for " + name);

        try {
            // A save failure is only reported, so the in-memory list and the file can differ
            // afterwards.
            p.save(filename, null);
        } catch (IOException ioe) {
            error("Cannot save properties for " + name + " in file " +
                  filename + ": " + ioe.getMessage());
        }
    }

    /**
     *  Loads the service names for the given server.
     *
     */

    private static void loadServiceNames(String name) {
        File dir = new File(serverDirName + File.separatorChar + name);
        String sa[] = dir.list();
        Vector v = new Vector(sa.length);

        // Likewise, each subdirectory of a server directory is one service.
        for (int i = 0; i < sa.length; i++) {
            File f = new File(dir, sa[i]);
            if (f.isDirectory())
                v.addElement(sa[i]);
        }

        serverServices.put(name, v);
    }

    /**
     *  Load the classes for a service.
     *  
     *  @param  name
     *      The name of the service to load.
     */

    private static void loadService(String name) throws Exception {
        try {
            ServiceConfiguration config = getServiceConfiguration(getCurrentServerName(), name);
            Service service = (Service) serviceInstances.get(name);

            // An existing instance is reused only after its shutdown is complete; one still
            // shutting down is refused. init(config) runs on every load.
            if (service == null)
                service = createService(name, config);
            else
                if (!service.isShutdownComplete())
                    throw new Exception("Service " + name +
                                        " is in the process of shutting down.");

            service.init(config);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     *  Create the classes for a service, i.e. connect the classes and
     *  instantiate the objects (but do not run ``init'' on the objects).
     *  
     *  @param  name
     *      The name of the service to load.
     */

    private static Service createService(String name, ServiceConfiguration config) throws Exception {
        Class serviceClass;
        Object instance = null;

        // Find the service
        String className = config.getProperty("service.class");

        // Services without a service.class entry default to the HTTP service class.
        if (className == null)
            className= "sun.server.http.HttpService";

        Class serviceRoot = null;

        // Find and check the service
        try {
            Class subclass;
            Class superclass;

            // Check that the service is a decendant of Service
            try {
                serviceRoot = Class.forName("sun.server.Service");
            } catch (ClassNotFoundException e) {
                error("Internal problem: cannot find sun.server.Service class.");
                return null;
            }

            // Load the service class
            serviceClass = Class.forName(className);

            // Traverse back
            superclass = serviceClass.getSuperclass();
            subclass = serviceClass;
            // Walks up the superclass chain until it reaches Service or runs out. Service itself
            // is rejected, because its chain ends at Object and then null.
            while (superclass != null && superclass != serviceRoot) {
                subclass = superclass;
                superclass = subclass.getSuperclass();
            }

            if (superclass == null) {
                String message = "Service class " + className +
                                 " is not a subclass of sun.server.Service.";
                throw new Exception(message);
            }

        } catch (ClassNotFoundException e) {
            String message = "Cannot find class " + className +
                             " for service " + name + ".";
            throw new Exception(message);
        }

        // Create an instance of the service
        try {
            Service s = (Service) serviceClass.newInstance();
            instance = s;
            // The instance is registered before init runs, so getService can return it before it
            // is initialised.
            serviceInstances.put(name, s);
        } catch (InstantiationException e) {
            String message = "Cannot instantiate class " + className +
                             " for service " + name + ": " + e.getMessage();
            warning(message);
            throw new Exception(message);
        } catch (IllegalAccessException e) {
            String message = "Access not allowed to class " + className +
                             " for service " + name + ".";
            warning(message);
            throw new Exception(message);
        }

        return (Service) instance;
    }

    /**
     *  Print an error message on the error output stream.
     *  
     *  @param  s
     *      The error message.
     */

    private static void error(String s) {
        printMessage("error", s);
    }

    /**
     *  Print an error message on the error output stream.
     *  
     *  @param  s
     *      The error message.
     *  @param  e
     *      The exception.
     */

    private static void error(String s, Exception e) {
        printMessage("error", s);
        e.printStackTrace();
    }

    /**
     *  Print a warning message on the error output stream.
     *  
     *  @param  s
     *      The warning message.
     */

    private static void warning(String s) {
        printMessage("warning", s);
    }

    /**
     *  Print a warning message on the error output stream.
     *  
     *  @param  s
     *      The warning message.
     *  @param  e
     *      The exception.
     */

    private static void warning(String s, Exception e) {
        printMessage("warning", s);
        e.printStackTrace();
    }

    /**
     *  Print a level message on the error output stream.
     *  
     *  @param  level
     *      The level of the message.
     *  @param  s
     *      The level message.
     */

    private static void printMessage(String level, String s) {
        // Messages appear as "Java Server error: ..." or "Java Server warning: ...".
        System.err.println("Java Server " + level + ": " + s);
    }

    // Instance variables
    private boolean running = false;

    private String description;
    private String[] serviceNames;
    private String[] autostart;
    private String[] serviceOrder;
    private ExProperties props;

    // Static variables
    private static boolean useNative = false;
    private static boolean isUnix = false;
    private static boolean isWin32 = false;

    private static String currentServerName;
    private static ExProperties currentProps;
    private static String rootDir;
    private static String serverDirName;

    private static Hashtable serverProps;
    private static ExProperties serverRunning;
    private static Vector serverNames;

    private static Hashtable serverServices;

    private static Hashtable threadGroups;
    private static Hashtable threads;

    private static Hashtable serviceInstances;
    private static ExProperties serviceRunning;

    private static Thread pollerThread;

    private static AuthContext authContext;
    private static TraceLog errorLog;

    private final static boolean debugging = false;
    private static final void debug(String s) {
        if (debugging)
            System.out.println(s);
    }

    static {
        // Validate java version
        try {
            // The class refuses to load unless an MD5 MessageDigest is available, and exits with
            // status 1 before main runs.
            Class.forName("java.security.MessageDigest");
            MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println("The version of the java runtime you are");
            System.out.println("using is " + System.getProperty("java.version"));
            System.out.println("This version is not supported on Java Web Server");
            System.out.println("Please upgrade your version to 1.1_Final or later");
            System.out.println("See http://www.javasoft.com/ for details");
            System.exit(1);
        }

        // Load the native library if available
        String os = System.getProperty("os.name");

        try {
            // Any OS name that does not start with "Windows " and is not "macos" is treated as
            // Unix. Only "Windows NT" gets the Win32 library, and other Windows names get no
            // native code. If loading fails, useNative and the platform flags stay false.
            if (!os.startsWith("Windows ") && !os.equals("macos")) {
                System.loadLibrary("server");
                useNative = true;
                isUnix = true;
            } else if (os.equals("Windows NT")) {
                System.loadLibrary("jeeves");
                useNative = true;
                isWin32 = true;
            }
        } catch (UnsatisfiedLinkError e) { }

        // These tables are created at class load, so they exist before main or any static accessor
        // uses them.
        serverProps    = new Hashtable();
        serverRunning  = new ExProperties();
        serverServices = new Hashtable();
        threadGroups   = new Hashtable();
        threads        = new Hashtable();
        serviceInstances    = new Hashtable();
        serviceRunning = new ExProperties();
        authContext = AuthContext.getDefault();
    }
}
