package sun.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import sun.server.http.HttpService;

/**
 * The native library server (isRoot, setGroup, setUser of the process) and the NT service's
 * stand-in library jeeves, in the process and in child JVMs started with this JVM's flags.
 */
public class NativeServerTest {

    /** The process's uid and gid lines, as the system shows them. */
    static String ids() throws Exception {
	// Linux only. Each line reads "Uid:" or "Gid:", then the real, effective, saved and filesystem
	// ids, separated by tabs.
	String ids = "";
	for (String l : Files.readAllLines(new File("/proc/self/status").toPath()))
	    if (l.startsWith("Uid:") || l.startsWith("Gid:"))
		ids += l + "\n";
	return ids;
    }

    /** The child JVM: changes group and user as startServices does, then prints its ids. */
    public static void main(String[] args) throws Exception {
	// Prints "true true false" on success. The group is changed before the user because a process
	// that is no longer root cannot change its group.
	System.out.print(ServerProcess.setGroup(args[0]) + " " + ServerProcess.setUser(args[1])
	    + " " + ServerProcess.isRoot() + "\n" + ids());
    }

    /** The output of a command; of a child JVM of the test's classes if it starts with "java". */
    static String run(int status, String... args) throws Exception {
	List<String> cmd = args[0].equals("java")
	    ? SampleRoot.java(Arrays.copyOfRange(args, 1, args.length)) : List.of(args);
	Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	// All output is read before waitFor, so the child cannot block on a full pipe.
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(out, status, p.waitFor());
	return out;
    }

    @Test
    public void isRootAnswersAsTheSystemAndUnknownNamesAreRefused() throws Exception {
	// Root means a real uid of 0, the first field after "Uid:\t".
	assertEquals(ids().contains("Uid:\t0\t"), ServerProcess.isRoot());
	try {
	    ServerProcess.setUser("no-such-name");
	    fail();
	} catch (IllegalArgumentException e) { }
	try {
	    ServerProcess.setGroup("no-such-name");
	    fail();
	} catch (IllegalArgumentException e) { }
    }

    @Test
    public void rootSwitchesToAnUnprivilegedGroupAndUser() throws Exception {
	assumeTrue(ServerProcess.isRoot());
	String u = run(0, "id", "-u", "nobody").trim(), g = run(0, "id", "-g", "nobody").trim();
	// After the switch, all four uid fields equal nobody's id and all four gid fields equal its
	// group's, so nothing is left to regain root with.
	assertEquals("true true false\nUid:\t" + u + "\t" + u + "\t" + u + "\t" + u
	    + "\nGid:\t" + g + "\t" + g + "\t" + g + "\t" + g + "\n",
	    run(0, "java", NativeServerTest.class.getName(), run(0, "id", "-gn", "nobody").trim(), "nobody"));
    }

    /**
     * The child JVM (os.name Windows NT): the HTTP service of the root server.root, which, as
     * HttpService.run() does behind its expiry check, starts its NT service handler and runs;
     * it prints "ready" once the handler waits, and ends as the process does when its last
     * service has stopped.
     */
    public static class NtService {
	public static void main(String[] args) throws Throwable {
	    Class.forName(ServerProcess.class.getName());	// loads jeeves on Windows NT
	    Service service = new HttpService();
	    service.init(SampleRoot.serviceConfiguration(new File(System.getProperty("server.root"))));
	    service.bindSocket();
	    // isNtService is private, so it is reached through reflection.
	    Method nt = HttpService.class.getDeclaredMethod("isNtService");
	    nt.setAccessible(true);
	    if ((Boolean) nt.invoke(service)) {
		Constructor<?> c = Class.forName("sun.server.http.NtServiceHandler").getDeclaredConstructor(HttpService.class);
		c.setAccessible(true);
		Thread handler = (Thread) c.newInstance(service);
		handler.start();
		// Polls until the handler thread's top frame is waitJeevesEvent, or the thread has died.
		// The stack is empty until the thread is scheduled.
		for (StackTraceElement[] t; handler.isAlive() && ((t = handler.getStackTrace()).length == 0
			 || !t[0].getMethodName().equals("waitJeevesEvent")); )
		    Thread.sleep(10);
		Thread.sleep(200);	// its wait has taken the stop signals
	    }
	    // The test sends its SIGTERM only after reading this line.
	    System.out.println("ready");
	    // Calls Service.run as a super call from HttpService. This skips HttpService.run and its
	    // expiry check, so the service really runs.
	    MethodHandles.privateLookupIn(HttpService.class, MethodHandles.lookup())
		.findSpecial(Service.class, "run", MethodType.methodType(void.class), HttpService.class).invoke(service);
	    // Reached only when run returns; the test expects 255.
	    System.exit(255);
	}
    }

    /**
     * On Windows NT with ntservice=true the service's NT handler waits for the stop event, the
     * process's SIGTERM: it wakes, logs it and shuts the service down, and the process ends.
     */
    @Test
    public void ntServiceHandlerStopsTheServiceOnSigterm() throws Exception {
	File root = SampleRoot.copy();
	Files.write(new File(SampleRoot.serviceDir(root), "service.properties").toPath(),
	    "ntservice=true\n".getBytes(), StandardOpenOption.APPEND);
	Process p = new ProcessBuilder(SampleRoot.java("-Dos.name=Windows NT", "-Dserver.root=" + root,
	    NtService.class.getName())).redirectErrorStream(true).start();
	BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "ISO-8859-1"));
	String line = in.readLine();
	if (!"ready".equals(line))
	    fail(line + "\n" + String.join("\n", in.lines().toList()));
	// On Unix destroy sends SIGTERM, the event the handler waits for.
	p.destroy();
	boolean ended = p.waitFor(30, TimeUnit.SECONDS);
	// Kills the child if it outlived the wait, so a failing test leaves no process behind; whether
	// it ended is checked only afterwards.
	p.destroyForcibly();
	assertTrue("still running", ended);
	assertEquals(255, p.exitValue());
	String events = ServerProcessTest.read(new File(root, "logs/web/event_log"));
	assertTrue(events, events.matches("(?s).*NT Service Handler: Awakened to stop the Service\n.*Shutting down service...\n.*"));
    }
}
