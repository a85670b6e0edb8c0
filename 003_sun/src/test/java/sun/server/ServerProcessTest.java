package sun.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;

import sunw.server.util.ExProperties;

public class ServerProcessTest {
    String serverRoot = System.getProperty("server.root");

    @After
    public void restoreServerRoot() {
	SampleRoot.restoreServerRoot(serverRoot);
    }

    static String read(File f) throws Exception {
	// ISO-8859-1 maps every byte to one char, so any log bytes decode.
	return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /**
     * Starts the process on the given server root, its output and errors in one stream.
     */
    static Process start(File root) throws Exception {
	return new ProcessBuilder(SampleRoot.java("-Dserver.root=" + root, "sun.server.ServerProcess"))
	    .redirectErrorStream(true).start();
    }

    /**
     * The process, started on a copy of the sample root, opens its logs, starts the service of
     * its autostart list, which stops at the expiry check, and exits with 255 when no service is
     * left.
     */
    @Test
    public void startReachesTheExpiryCheckAndExits() throws Exception {
	File root = SampleRoot.copy();
	Process p = start(root);
	// All output is read before waitFor, so the child cannot block on a full pipe.
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(out, 255, p.waitFor());
	assertTrue(out, out.contains("The server license has expired on Sun Aug 31 00:00:00"));

	assertTrue(new File(root, "logs/error_log").exists());
	assertTrue(new File(root, "logs/event_log").exists());
	String events = read(new File(root, "logs/web/event_log"));
	assertTrue(events, events.contains("] Shutting down service..."));
	assertTrue(events, events.contains("] Service started on port "
	    + SampleRoot.serviceConfiguration(root).getProperty("service.port")));
    }

    /**
     * With the port of its only service taken, no service starts and the process ends with 1.
     */
    @Test
    public void startWithThePortTakenEndsWith1() throws Exception {
	File root = SampleRoot.copy();
	int port = Integer.parseInt(SampleRoot.serviceConfiguration(root).getProperty("service.port"));
	// The port is held before the process starts, so its bind must fail.
	ServerSocket taken = new ServerSocket(port);
	try {
	    Process p = start(root);
	    String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	    assertEquals(out, 1, p.waitFor());
	    assertTrue(out, out.contains("Java Server error in web: Cannot start: \n    Port " + port
		+ " is already in use. Configure the service to use another port.\n"));
	    assertTrue(out, out.contains("Java Server error: No services were started. Shutting down the server."));
	} finally {
	    taken.close();
	}
    }

    /**
     * A service of the autostart list that failed to load is skipped: the others start.
     */
    @Test
    public void startSkipsAnAutostartServiceThatFailedToLoad() throws Exception {
	File root = SampleRoot.copy();
	File broken = new File(root, "admin/properties/process/javawebserver/broken");
	broken.mkdir();
	// The class does not exist, so loading this service fails.
	Files.write(new File(broken, "service.properties").toPath(), "service.class=sun.server.NoSuchService\n".getBytes());
	File process = new File(root, "admin/properties/process/javawebserver/process.properties");
	ExProperties props = new ExProperties();
	props.load(process);
	// The broken service comes first, so the test shows that its failure does not stop web from
	// starting.
	props.put("server.service.autostart", "broken web");
	props.save(process, null);
	Process p = start(root);
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(out, 255, p.waitFor());
	assertTrue(out, out.contains("Cannot load service broken"));
	String events = read(new File(root, "logs/web/event_log"));
	assertTrue(events, events.contains("] Service started on port "));
    }

    /**
     * As root, a user that the process cannot take ends it with 1 before any service starts.
     */
    @Test
    public void startWithAUserItCannotTakeEndsWith1() throws Exception {
	// Skipped unless the test runs as root.
	assumeTrue(ServerProcess.isRoot());
	File root = SampleRoot.copy();
	Files.write(new File(root, "admin/properties/process/javawebserver/process.properties").toPath(),
	    "server.user=no-such-name\n".getBytes(), StandardOpenOption.APPEND);
	Process p = start(root);
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(out, 1, p.waitFor());
	assertTrue(out, out.contains("Cannot find user no-such-name"));
	// No license message means the process ended before any service reached its expiry check.
	assertFalse(out, out.contains("license"));
    }

    /**
     * Invokes a private static one-argument method of ServerProcess; the receiver is null because
     * it is static.
     */
    static Object call(String name, Class type, Object arg) throws Exception {
	Method m = ServerProcess.class.getDeclaredMethod(name, type);
	m.setAccessible(true);
	return m.invoke(null, arg);
    }

    static void set(String name, Object value) throws Exception {
	Field f = ServerProcess.class.getDeclaredField(name);
	f.setAccessible(true);
	f.set(null, value);
    }

    static String autostart(File root) throws Exception {
	ExProperties p = new ExProperties();
	p.load(new File(root, "admin/properties/process/javawebserver/process.properties"));
	return p.getProperty("server.service.autostart");
    }

    /**
     * The process set up as main() does it before it starts the autostart list; starting and
     * stopping the service rewrite that list in process.properties.
     */
    @Test
    public void serviceControlRewritesTheAutostartList() throws Exception {
	File root = SampleRoot.copy();
	File serverDir = new File(root, "admin/properties/process");
	ExProperties props = new ExProperties();
	props.load(new File(serverDir, "javawebserver/process.properties"));
	props.put("server.service.autostart", "web other");
	props.save(new File(serverDir, "javawebserver/process.properties"), null);

	// Sets up the fields and loads the names, server properties, service names and then the
	// service, in the order main() uses, before any service control call.
	System.setProperty("server.root", root.getPath());
	set("currentServerName", "javawebserver");
	set("rootDir", root.getPath());
	set("serverDirName", serverDir.getPath());
	call("loadServerNames", String.class, serverDir.getPath());
	call("loadServerProperties", String.class, "javawebserver");
	call("loadServiceNames", String.class, "javawebserver");
	call("loadService", String.class, "web");

	assertArrayEquals(new String[] {"javawebserver"}, ServerProcess.getServerNames());
	assertFalse(ServerProcess.isServiceRunning("web"));

	// A stopped service is started again, and goes to the end of the list.
	ServerProcess.restartService("web");
	assertTrue(ServerProcess.isServiceRunning("web"));
	// "web other" became "other web".
	assertEquals("other web", autostart(root));

	Service service = ServerProcess.getService("web");
	// Waits up to 100 × 100 ms = 10 s.
	for (int i = 0; i < 100 && !service.isShutdownComplete(); i++)
	    Thread.sleep(100);
	assertTrue("the service stops at the expiry check", service.isShutdownComplete());

	ServerProcess.stopService("web");
	assertFalse(ServerProcess.isServiceRunning("web"));
	// Stopping removes web: "other web" becomes "other".
	assertEquals("other", autostart(root));
    }
}
